/*
 * Holds one construction diary report's RefID paired with its project's RefID.
 */
package at.vallarix.newtestapp

class REFID(val refID: Long, val projectRefID: Long) {

}
