/*
 * Maps rows of the "user" table to User objects and wraps the queries the app runs on that table.
 * Every companion function opens the database through ctx.database.use and returns a plain value,
 * a count or a parsed User. Lookups match the user column against Session.user, a caller-supplied
 * name or the stored "lastUser" setting. The staylogged flag is kept on at most one row:
 * setStayLogged clears all set flags before setting the new one.
 */
package at.vallarix.newtestapp.Classes

import android.content.Context
import at.vallarix.newtestapp.getSettingsRepository
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

@Suppress("CanBeVal")
class User {
    var ID: Int? = null
    var UID: String = ""
    var USER: String = ""
    var HASH: String = ""
    var TOKEN: String = ""
    var COMPANYNAME: String = ""
    var IMAGE: String = ""
    var STAYLOGGED: Int = 0

    constructor() {}

    /**
     * classParser builds a User from a full row through this constructor; null columns become
     * empty strings or 0, so only ID can stay null.
     */
    @ClassParserConstructor
    @Suppress("UNUSED_PARAMETER")
    constructor(ID: Int?, UID: String?, USER: String?, HASH: String?, TOKEN: String?, COMPANYNAME: String?, IMAGE: String?, STAYLOGGED: Int?) {
        this.ID = ID
        this.UID = UID.orEmpty()
        this.USER = USER.orEmpty()
        this.HASH = HASH.orEmpty()
        this.TOKEN = TOKEN.orEmpty()
        this.COMPANYNAME = COMPANYNAME.orEmpty()
        this.IMAGE = IMAGE.orEmpty()
        this.STAYLOGGED = STAYLOGGED ?: 0
    }

    /**
     * Fills only the three columns that insert and update write; the other fields keep their
     * defaults.
     */
    constructor(user: String, hash: String, token: String) {
        this.USER = user
        this.HASH = hash
        this.TOKEN = token
    }

    companion object {
        fun getImagePath(ctx: Context): String {
            return ctx.database.use {
                select("user", "IMAGE")
                        .whereArgs("user = {user}", "user" to "${Session.user}")
                        .exec { if (count > 0) {
                            // The cursor starts before the first row, so it must be advanced
                            // before getString(0); if several rows match, only the first one's
                            // value is returned.
                            moveToNext()
                            getString(0).orEmpty()
                        } else "" }
            }
        }

        fun getCompany(ctx: Context): String {
            return ctx.database.use {
                select("user", "COMPANYNAME")
                        .whereArgs("user = {user}", "user" to "${Session.user}")
                        .exec { if (count > 0) {
                            moveToNext()
                            getString(0).orEmpty()
                        } else "" }
            }
        }

        /**
         * Returns the flagged user only when exactly one row has staylogged = 1; zero or two or
         * more flagged rows both give null.
         */
        fun isStayLogged(ctx: Context): User? {
            return ctx.database.use {
                select("user")
                        .whereArgs("staylogged = 1")
                        .exec { if (count == 1) parseSingle(classParser<User>()) else null }
            }
        }

        fun getLastUser(ctx: Context): User? {
            // An unset setting yields an empty name, which is then looked up like any other.
            val user: String = getSettingsRepository(ctx).getValue("lastUser", "")
            return ctx.database.use {
                select("user")
                        .whereArgs("user = {user}", "user" to user)
                        .exec { if (count == 1) parseSingle(classParser<User>()) else null }
            }
        }

        fun setStayLogged(ctx: Context, user: String) {
            ctx.database.use {
                // Clearing first keeps at most one flagged row; if the named user has no row,
                // every flag ends cleared.
                update("user", Pair<String, Any>("staylogged", 0))
                        .whereArgs("staylogged = 1")
                        .exec()
                update("user", Pair<String, Any>("staylogged", 1))
                        .whereArgs("User = {user}", "user" to user)
                        .exec()
            }
        }

        /**
         * Duplicate rows for a name make this return false, since it checks for exactly one match.
         */
        fun exists(ctx: Context, user: String): Boolean {
            return ctx.database.use {
                select("user")
                    .whereArgs("user = {user}", "user" to user)
                    .exec { count == 1 }
            }
        }

        fun insert(ctx: Context, user: User): Long {
            return ctx.database.use {

                insert("USER",
                        Pair("USER", user.USER),
                        Pair("HASH", user.HASH),
                        Pair("TOKEN", user.TOKEN))
            }
        }

        /**
         * Rows are matched by the new USER value itself, so this cannot rename a user; it returns
         * the number of rows changed.
         */
        fun update(ctx: Context, user: User): Int {
            return ctx.database.use {

                update("USER", Pair("USER", user.USER),
                        Pair("HASH", user.HASH),
                        Pair("TOKEN", user.TOKEN))
                        .whereArgs("USER = {user}", "user" to user.USER)
                        .exec()
            }
        }

        fun resetSayLogged(ctx: Context): Int {
            return ctx.database.use {

                update("user", Pair<String, Any>("staylogged", 0))
                        .whereArgs("staylogged = 1")
                        .exec()
            }
        }
        /**
         * True only when the table holds no rows at all.
         */
        fun isFirstTimeOpen(ctx: Context): Boolean {
            return (ctx.database.use {

                select("user")
                        .exec {count}
            }) < 1
        }
    }
}
