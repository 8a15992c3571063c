package at.vallarix.newtestapp

class Settings(val Key: String, val Value: String) {

}
