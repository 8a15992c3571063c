/*
 * Unit tests of LifecycleAwareAdapter's three caching adapters, each used both as a
 * LifecycleListener and as a function that gives the cached value. The factory counts its calls,
 * so the number returned tells how often a value was built: the same number means the cached value
 * was reused, and a higher one means it was rebuilt.
 */
package org.jetbrains.spek.engine.lifecycle

import org.jetbrains.spek.api.lifecycle.ActionScope
import org.jetbrains.spek.api.lifecycle.GroupScope
import org.jetbrains.spek.api.lifecycle.LifecycleListener
import org.jetbrains.spek.api.lifecycle.TestScope
import org.junit.Assert.assertEquals
import org.junit.Test

/** Drives the adapters through Spek's LifecycleListener callbacks and counts the factory's calls. */
class LifecycleAwareAdapterTest {
    /**
     * Minimal scopes: a Group with an optional parent, an Action that is a group and an
     * ActionScope, and a Case that is a test inside a group.
     */
    private open class Group(override val parent: GroupScope? = null) : GroupScope
    private class Action(parent: GroupScope) : Group(parent), ActionScope
    private class Case(override val parent: GroupScope) : TestScope

    private var built = 0
    private val factory = { ++built }

    @Test
    fun testModeRebuildsAfterEachTestButKeepsTheValueThroughAnAction() {
        val adapter = LifecycleAwareAdapter.TestCachingModeAdapter(factory)
        val listener: LifecycleListener = adapter
        val group = Group()
        val action = Action(group)
        listener.beforeExecuteTest(Case(group))
        assertEquals(listOf(1, 1), listOf(adapter(), adapter()))
        listener.afterExecuteTest(Case(group))
        assertEquals(2, adapter())
        listener.beforeExecuteAction(action)
        // A test that ends inside an action keeps the value; only the end of the action drops it.
        listener.afterExecuteTest(Case(action))
        assertEquals(2, adapter())
        listener.afterExecuteAction(action)
        assertEquals(3, adapter())
    }

    @Test
    fun groupModeGivesANestedGroupItsOwnValueAndRestoresTheOuterOne() {
        val adapter = LifecycleAwareAdapter.GroupCachingModeAdapter(factory)
        val listener: LifecycleListener = adapter
        val outer = Group()
        val inner = Group(outer)
        listener.beforeExecuteGroup(outer)
        assertEquals(1, adapter())
        listener.afterExecuteTest(Case(outer))
        listener.beforeExecuteGroup(inner)
        assertEquals(2, adapter())
        listener.afterExecuteGroup(inner)
        assertEquals(1, adapter())
        listener.afterExecuteGroup(outer)
        assertEquals(3, adapter())
    }

    @Test
    fun scopeModeDropsTheValueOnlyWhenItsOwnGroupEnds() {
        val scope = Group()
        val adapter = LifecycleAwareAdapter.ScopeCachingModeAdapter(scope, factory)
        val listener: LifecycleListener = adapter
        assertEquals(1, adapter())
        listener.afterExecuteTest(Case(scope))
        // Ending another group, even a child of the scope, leaves the value cached.
        listener.afterExecuteGroup(Group(scope))
        assertEquals(1, adapter())
        listener.afterExecuteGroup(scope)
        assertEquals(2, adapter())
    }
}
