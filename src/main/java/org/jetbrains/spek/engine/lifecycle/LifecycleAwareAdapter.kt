package org.jetbrains.spek.engine.lifecycle

import kotlin.reflect.KProperty
import org.jetbrains.spek.api.lifecycle.ActionScope
import org.jetbrains.spek.api.lifecycle.GroupScope
import org.jetbrains.spek.api.lifecycle.LifecycleAware
import org.jetbrains.spek.api.lifecycle.LifecycleListener
import org.jetbrains.spek.api.lifecycle.TestScope

/**
 * Hands out one lazily built value for every read. Each subclass decides from lifecycle callbacks
 * when to drop it, so the next read rebuilds it.
 */
abstract class LifecycleAwareAdapter<T> private constructor(val factory: () -> T) : LifecycleAware<T>, LifecycleListener {

    var cached: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return invoke()
    }

    override fun invoke(): T {
        if (cached == null) {
            cached = factory()
        }
        return cached!!
    }

    class TestCachingModeAdapter<T>(factory: () -> T) : LifecycleAwareAdapter<T>(factory) {
        override fun afterExecuteTest(test: TestScope) {
            // Tests inside an action keep the value until the whole action ends in
            // afterExecuteAction.
            if(test.parent !is ActionScope){
                cached = null
            }
        }

        override fun afterExecuteAction(action: ActionScope) {
            cached = null
        }
    }


    // Jedesmal wenn ein neuer Container betreten wird und das CACHING mode auf GROUP steht.
    // Der aktuelle Wert wird auf den Stack gelegt.
    // Wenn die Gruppe verlassen wird, wird der Stack geleert, damit das ursprünglich gesetzte LazyValue wieder dasteht.
    class GroupCachingModeAdapter<T>(factory: () -> T) : LifecycleAwareAdapter<T>(factory) {

        val stack = mutableListOf<T?>()

        override fun beforeExecuteGroup(group: GroupScope) {
            // Index 0 is the top. Entering nested group B inside A saves A's value, and leaving B
            // restores it.
            stack.add(0, cached)
            cached = null
        }

        override fun afterExecuteGroup(group: GroupScope) {
            // A group that ends without a matching push keeps the current value.
            if (stack.isNotEmpty()) {
                cached = stack.removeAt(0)
            }
        }

    }

    // Gleiches Spiel wie oben, nur reagiert die Klasse auf Verlassen von Groups und nicht nur Tests
    class ScopeCachingModeAdapter<T>(val group: GroupScope, factory: () -> T) : LifecycleAwareAdapter<T>(factory) {

        override fun afterExecuteGroup(group: GroupScope) {
            // Only the end of the group given at construction clears the value. Nested groups that
            // end leave it alone.
            if (this.group == group) {   // scope == this.group
                cached = null
            }
        }

    }


}
