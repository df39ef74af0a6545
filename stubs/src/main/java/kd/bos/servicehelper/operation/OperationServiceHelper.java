/* Stand-in for the host platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity
 * operation on objects by pk; the stand-in knows "delete", which removes them from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.EntityStore;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Runs the operation; the result is successful for "delete" and unsuccessful for other keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
        OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operationKey)) {
            EntityStore.delete(entityNumber, Arrays.asList(ids));
            result.setSuccess(true);
        }
        return result;
    }
}
