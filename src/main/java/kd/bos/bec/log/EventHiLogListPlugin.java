/*
 * Backs the list of evt_hijob job-history records. setFilter rejects any createdate range longer
 * than seven days before the list queries. The plugin swaps in LogDataProvider, which pages
 * evt_hijob with a fixed column list, always adds createdate descending to the sort, masks the
 * executor IP and counts matching rows. A hyperlink click opens the focused record read-only.
 * Custom sums are turned off.
 */
package kd.bos.bec.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EventHiLogListPlugin  extends AbstractListPlugin implements ClickListener, IConfirmCallBack{

    /**
     * Throwing here stops the list query and shows the message, so a range over seven days never
     * reaches the database.
     */
    public void setFilter(SetFilterEvent e){
		List<QFilter> qfilters = e.getQFilters();
		if(!check(qfilters,"createdate")) {
			throw new KDBizException(ResManager.loadKDString("执行时间查询范围不能超过7天。", "EvtSubscriptionDurationList_1",
					"bos-bec-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns true for a null or empty list. Filters on other properties, and createdate filters
	 * with no nested parts, are skipped, so only compound ranges are measured. Each checked
	 * filter's text is cut at its first four single quotes: the first quoted value is the start,
	 * the second the end. An end exactly seven days after the start passes because compareTo gives
	 * 0; one second later returns false. A ParseException breaks the loop and returns the result
	 * so far, so unparsable text passes.
	 */
	private boolean check(List<QFilter> qfilters , String date) {
		boolean checkResult = true;
		if(qfilters == null || qfilters.isEmpty()) {
			return checkResult;
		}
		for(QFilter filter :qfilters) {
			if(!date.equals(filter.getProperty())) {
				continue;
			}
			String filterStr = filter.toString();
			List<QFilter.QFilterNest> qfilterNests =  filter.getNests(true);
			if(qfilterNests == null || qfilterNests.isEmpty()) {
				continue;
			}else {
				String startTime = null , endTime = null;
				filterStr = filterStr.substring(filterStr.indexOf('\'')+1);
				startTime = filterStr.substring(0,filterStr.indexOf('\'')); 
				filterStr = filterStr.substring(filterStr.indexOf('\'')+1);
				filterStr = filterStr.substring(filterStr.indexOf('\'')+1);
				endTime = filterStr.substring(0, filterStr.indexOf('\'')); 
				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date startDate = simpleDateFormat.parse(startTime);
					Calendar cal = Calendar.getInstance();
					cal.setTime(startDate);
					// Calendar.add treats DAY_OF_WEEK as a day count, so this moves the start
					// forward seven calendar days.
					cal.add(Calendar.DAY_OF_WEEK, 7);
					startDate = cal.getTime();
					Date endDate = simpleDateFormat.parse(endTime);
					if(endDate.compareTo(startDate) <= 0) {
						checkResult = true; 
					}else {
						return false;
					}
				} catch (ParseException e) {
					break;
				}
			}
		}
		return checkResult;
	}
	
	/**
	 * Cancels the default link handling and opens the clicked row's evt_hijob record in view
	 * status. The focused row's primary key is passed both as the pkId and as the FID custom
	 * parameter.
	 */
	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String entityNumber = "evt_hijob";
        args.setCancel(true);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setFormId(entityNumber);
        parameter.setPkId((Long)((ListView)this.getView()).getFocusRowPkId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("FID",(Long)((ListView)this.getView()).getFocusRowPkId());
        // When a tab container view is found, the form opens there as a new main tab, and
        // sendFormAction pushes the pending action to that view. Otherwise it opens non-modal from
        // this list.
        IFormView parentView = PluginUtil.getTabControlView(getView());
        if(parentView!=null) {
        	parentView.showForm(parameter);
        	getView().sendFormAction(parentView);
        }else {
        	parameter.getOpenStyle().setShowType(ShowType.NonModal);
        	getView().showForm(parameter);	
        }
    }
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LogDataProvider());
    }
    
    /**
     * Replaces the default list query so the columns, order and masking of evt_hijob rows are
     * fixed here.
     */
    private static class LogDataProvider extends ListDataProvider {

        /**
         * Holds the page from the latest getData call.
         */
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		/**
		 * Sort rule: an empty order becomes "createdate desc"; "state asc" becomes "state
		 * asc,createdate desc"; any order already naming createdate is left as is.
		 */
		public DynamicObjectCollection getData(int start, int limit) {
            String orderBy = getOrderByExpr();
            if (PluginUtil.isEmpty(orderBy)) {
                orderBy = "createdate desc";
            } else {
                if (!orderBy.contains("createdate")) {
                    orderBy += ",createdate desc";
                }
            }
            String properties
                    ="id, lockownerid, exclusive, executionid, processinstanceid, retries, duedate, repeat, jobhandlertype, businesskey, operation, entitynumber, elementid,"
                    + "createdate, modifydate, srcjobid, executor, success, endtime, duration, state, source, rootjobid, bizkey, srctraceid, rooteventinstid," 
                    + "exceptionmessage, roottraceno";
            queryResult = new QueryResult();
            QFilter[] qFilters = getFilters(getQFilters());
            String entityNumber = "evt_hijob";
            // Reads start + limit rows, and toPlainDynamicObjectCollection then keeps limit rows
            // from offset start. With start 20 and limit 10, 30 rows are read and the last 10
            // returned.
            DataSet ds = QueryServiceHelper.queryDataSet("GetEvtJobDataCmd", entityNumber, properties, qFilters, orderBy, start + limit);
            try {
                DynamicObjectCollection taskDataResultCollection = ORM.create().toPlainDynamicObjectCollection(ds,start,limit);
                if(taskDataResultCollection!=null && taskDataResultCollection.size()>0) {
                    for(DynamicObject dyn : taskDataResultCollection) {
                        // Executor holds an IP address, which is masked before it reaches the
                        // list.
                        dyn.set("executor", PluginUtil.desensitizeIP(dyn.getString("executor")));
                    }
                }
                queryResult.setCollection(taskDataResultCollection);
                return taskDataResultCollection;
            } finally {
                if(ds!=null)
                    ds.close();
            }
        }

        /**
         * With no filters this returns 0 without querying, so the count never covers the whole
         * table.
         */
        @Override
        public int getRealCount() {
            QFilter[] qFilters = getFilters(getQFilters());
            String entityNumber = "evt_hijob";
            if (qFilters == null) {
                return 0;
            }
            DataSet ds = QueryServiceHelper.queryDataSet("getBecLogRealCount", entityNumber, "count(1) count", qFilters, null);
            try {
                if (ds == null || !ds.hasNext())
                {
                    return 0;
                }
                return ds.next().getInteger("count");
            } finally {
                if(ds!=null)
                    ds.close();
            }
        }

        /**
         * An empty list becomes null, which getRealCount reads as "no rows" and getData passes on
         * as no filter.
         */
        private QFilter[] getFilters(List<QFilter> filterList) {
            if (filterList == null || filterList.size() < 1) {
                return null;
            }
            return filterList.toArray(new QFilter[0]);
        }
    }

	/**
	 * Switches off custom summing before the base class handles the event.
	 */
	public void setEnableCustomSum(EnableCustomSumEvent args) {
		args.setEnableCustomSum(false);
		super.setEnableCustomSum(args);
	}
}
