/*
 * Holds one project's ids, labels, code, optional parent label and Long report date.
 */
package at.vallarix.newtestapp

class SortedProjects(val id: Long, val refID: Long, val UID: String, val Label: String, var Code: String, var ParentObjectLabel: String?, var reportdate: Long)
