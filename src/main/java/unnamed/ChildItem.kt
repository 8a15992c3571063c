/*
 * A mutable row record in which count starts at 0, note starts empty and type starts as default_;
 * workers must be assigned before it is first read.
 */
package unnamed

import at.vallarix.newtestapp.Classes.ConstructionDiaryReportWorkers

/**
 * One child row under a ParentItem: a worker count (default_), the note or the equipment text.
 */
class ChildItem(val name: String) {
    var count: Int = 0
    var note: String = ""
    lateinit var workers: ConstructionDiaryReportWorkers
    var type: eType = eType.default_

    enum class eType {
        default_,
        note,
        equipment
    }
}
