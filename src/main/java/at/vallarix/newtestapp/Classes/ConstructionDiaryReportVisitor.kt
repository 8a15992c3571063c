/*
 * A visitor enumeration entry with a checked flag and free-text description.
 */
package at.vallarix.newtestapp.Classes

import at.vallarix.newtestapp.Enumeration

class ConstructionDiaryReportVisitor : Enumeration() {
    var checked: Boolean = false
    var Description : String = ""
}
