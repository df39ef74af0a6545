/* Stand-in for the host platform class kd.bos.entity.operate.Save: the save operation. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
