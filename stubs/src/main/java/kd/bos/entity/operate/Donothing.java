/* Stand-in for the host platform class kd.bos.entity.operate.Donothing: an operation that only fires its events. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
