/* Stand-in for the host platform class kd.bos.base.BaseShowParameter: opens a base data form, new or by its pk. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
