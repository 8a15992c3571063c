package at.vallarix.newtestapp

class REFID(val refID: Long, val ProjectRefID: Long) {

}
