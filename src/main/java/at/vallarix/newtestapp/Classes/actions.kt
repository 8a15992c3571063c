/*
 * Supplies the fixed method-name strings, in the form area.operation, that identify each remote
 * call. Every function only returns its constant and keeps no state.
 */
package at.vallarix.newtestapp.Classes

object actions {

    /**
     * The only name outside the base group.
     */
    fun constructionDiary_getObjectsModifiedSince ():String {
        return ("constructionDiary.getObjectsModifiedSince")

    }



    fun base_login ():String {
        return ("base.login")
    }

    fun base_getUserData ():String {
        return ("base.getUserData")
    }


    fun base_getObjectsById ():String {
        return ("base.getObjectsById")
    }

    fun base_getObjectsModifiedSince ():String {
        return ("base.getObjectsModifiedSince")
    }

    fun base_saveObjects ():String {
        return ("base.saveObjects")
    }

    fun base_getObjectsByUid ():String {
        return ("base.getObjectsByUid")
    }





}
