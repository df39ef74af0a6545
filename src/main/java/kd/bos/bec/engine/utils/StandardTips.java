/*
 * Shows the page's common tip notifications on a given view. view(...) wraps the view in a new
 * helper on each call, and each method loads its text by resource key before showing it as a tip.
 */
package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * @Description 标准提示：在页面上显示常用的提示信息
 */
public class StandardTips {

    private static final String BOS_BEC_FORMPLUGIN = "bos-bec-formplugin";

    private final IFormView view;

    private StandardTips(IFormView view) {
        this.view = view;
    }

    public static StandardTips view(IFormView view) {
        return new StandardTips(view);
    }

    /**
     * @Description 需要选择一行数据时未选择
     */
    public void notSelectRow() {
        view.showTipNotification(ResManager.loadKDString("请先选择一行数据。", "StandardTips_1", BOS_BEC_FORMPLUGIN));
    }

    /**
     * @Description 需要选择一行数据时选择了多行
     */
    public void selectMultiRow(int count) {
        // The count is filled in after the text is loaded, so every translation of this text must
        // keep the %d.
        view.showTipNotification(String.format(
                ResManager.loadKDString("已选择%d行数据，请只选择一行。", "StandardTips_2", BOS_BEC_FORMPLUGIN), count));
    }
}
