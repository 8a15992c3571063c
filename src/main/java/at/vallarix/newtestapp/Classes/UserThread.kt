/*
 * Marks threads whose name SqlHelper.getInstance uses as the database user.
 */
package at.vallarix.newtestapp.Classes

open class UserThread() : Thread() {
}
