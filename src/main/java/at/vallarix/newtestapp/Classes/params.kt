/*
 * Returns constant, fully qualified data type names, one per function, from the Construction,
 * Base, Pms and Crm namespaces. None of them keeps state.
 */
package at.vallarix.newtestapp.Classes

object params {

    fun ConstructionDiaryReport ():String {
        return ("SolIT.Data.Construction.ConstructionDiaryReport")
    }
    fun ConstructionDiary ():String {
        return ("SolIT.Data.Construction.ConstructionDiary")
    }


    fun Enumeration ():String {
        return ("SolIT.Data.Base.Enumeration")
    }
    fun Project ():String {
        return ("SolIT.Data.Pms.Project")
    }

    fun Address ():String {
        return ("SolIT.Data.Crm.Address")
    }
}
