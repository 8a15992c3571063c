/*
 * Keeps login and connection values in shared, mutable companion fields. Session.user also names
 * the default SqlHelper database.
 */
package at.vallarix.newtestapp.Classes

class Session {
    companion object {
        var user : String = ""
        var password : String = ""
        var token : String = ""
        var url : String = ""
        var lastDatabaseName : String = ""
        var projectRefID : Long = 0
    }
}
