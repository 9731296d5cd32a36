/*
 * Builds menu result sets from JSON fixtures through ResultBuilder.buildSections. It checks how
 * collections, groups and tasks become sections and entries, how MenuViewModel picks its opening
 * tab and searches, how TreeFlattener filters by completion, and how TaskCompletionSender reads
 * the server's completion answer and marks tasks. The helpers collection, group and task write the
 * JSON each deployable is parsed from. build hands those deployables to the builder with a fixed
 * lookup of three experiences. Each test builds its own set, so the tests share only the read-only
 * targets map.
 */
package menu

import app.cache.coroutine.TaskCompletionSender
import app.menu.FilterMode
import app.menu.MenuViewModel
import app.menu.TreeFlattener
import app.model3.Experience
import app.model3.FilterOptions
import app.model3.GroupEntry
import app.model3.ItemEntry
import app.model3.LazyList
import app.model3.ResultBuilder
import app.model3.ResultItem
import app.model3.ResultSet
import app.survey.CollectionDeployable
import app.survey.GroupDeployable
import app.survey.RelatedDeployable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How the data becomes tabs, groups and tasks, and how search, filter and the server's answer
 * read them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MenuRulesTest {
    /**
     * Experiences keyed by experienceId (20, 21 and 28) that build passes to the builder as its
     * lookup; a reference to any other id, such as 999, finds nothing, and the tests rely on that
     * to make entries vanish.
     */
    private val targets = listOf(
        Experience(JSONObject("""{"Id":20,"Name":"Intro"}""")),
        Experience(JSONObject("""{"Id":21,"Name":"Search tip"}""")),
        Experience(JSONObject("""{"Id":28,"Name":"Help folder"}""")),
    ).associateBy { it.experienceId }

    /**
     * Link OrderIndex counts down from refs.size, so the last argument gets the lowest index; with
     * two refs the first gets 2 and the second 1, and the first test expects the second ref to
     * come out first. pinned writes "1" into Settings.default, otherwise "0".
     */
    private fun collection(id: Int, name: String, vararg refs: Pair<Int, Int>, pinned: Boolean = false) = CollectionDeployable(JSONObject(
        """{"Id":$id,"Name":"$name","Settings":{"default":"${if (pinned) 1 else 0}"},"LinkedDeployables":[${
            refs.mapIndexed { i, (type, ref) -> """{"DeployableType":$type,"DeployableID":$ref,"OrderIndex":${refs.size - i}}""" }.joinToString(",")
        }]}"""))

    /**
     * Unlike collection, links here are numbered upward from 0 in argument order.
     */
    private fun group(id: Int, name: String, vararg refs: Pair<Int, Int>) = GroupDeployable(JSONObject(
        """{"Id":$id,"Name":"$name","LinkedDeployables":[${
            refs.mapIndexed { i, (type, ref) -> """{"DeployableType":$type,"DeployableID":$ref,"OrderIndex":$i}""" }.joinToString(",")
        }]}"""))

    /**
     * extra is spliced in raw after the fixed fields, so when it is not empty it must begin with a
     * comma.
     */
    private fun task(id: Int, name: String, target: Int, extra: String = "") = RelatedDeployable(JSONObject(
        """{"Id":$id,"Name":"$name","RelatedDeployableId":$target,"RelatedDeployableType":14$extra}"""))

    /**
     * The lookup lambda ignores its first argument and resolves only by id from targets; the lists
     * are copied into ArrayLists because buildSections takes those.
     */
    private fun build(collections: List<CollectionDeployable>, groups: List<GroupDeployable> = emptyList(),
                      tasks: List<RelatedDeployable> = emptyList(), filters: FilterOptions? = null): ResultSet =
        ResultBuilder.buildSections(ArrayList(collections), ArrayList(groups), ArrayList(tasks),
            { _: Int, id: Int -> targets[id] }, LazyList.EMPTY, filters)

    /**
     * Every entry is cast to ItemEntry, so this suits only sections that hold no groups.
     */
    private fun ResultSet.items(section: Int) = sections[section].entries.map { (it as ItemEntry).item }

    @Test
    fun taskRefsBecomeTasksAndOtherRefsPlainItemsInOrder() {
        // The link 1 to 101 matches the task with id 101, while 14 to 21 points straight at
        // experience 21.
        val rs = build(listOf(collection(900, "Start", 1 to 101, 14 to 21)), tasks = listOf(task(101, "Watch intro", 20, ""","Description":"1 min"""")))
        val (plain, task) = rs.items(0)
        // The plain item is not visible, carries the experience id and priority -1, and takes the
        // experience's name.
        assertEquals(listOf(false, 21, -1, "Search tip"), listOf(plain.visible, plain.itemId, plain.priority, plain.displayName))
        // The task is visible, its itemId is its target experience 20, its priority is the task id
        // 101, and its subtitle comes from Description.
        assertEquals(listOf(true, 20, 101, "Watch intro", "1 min"), listOf(task.visible, task.itemId, task.priority, task.displayName, task.subtitle))
        assertEquals(20, task.owner!!.experienceId)
        assertTrue(rs.sections[0].expanded)
    }

    @Test
    fun groupsNestWithoutCyclesAndEmptyOnesAreDropped() {
        // Groups 600 and 601 link to each other, 602 links only to the unknown experience 999, and
        // the ref to 699 names no group at all.
        val rs = build(
            listOf(collection(900, "Start", 6 to 600, 6 to 602, 6 to 699)),
            listOf(group(600, "A", 6 to 601, 14 to 20), group(601, "B", 6 to 600, 14 to 21), group(602, "Empty", 14 to 999)),
        )
        // Only group A stays at the top level, because 602 has no item that resolves and 699 is
        // unknown.
        val a = (rs.sections[0].entries.single() as GroupEntry).group
        val b = a.children.single()
        assertEquals(listOf("Intro"), a.items.map { it.displayName })
        assertEquals(listOf("Search tip"), b.items.map { it.displayName })
        // B's link back to A is not followed, so the cycle stops after one round.
        assertTrue(b.children.isEmpty())
        // collectItems lists A's own items before those of its child B.
        assertEquals(listOf("Intro", "Search tip"), a.collectItems().map { it.displayName })
    }

    @Test
    fun sectionsWithoutEntriesOrWithoutTasksWhenOnlyTasksAreShown() {
        val collections = listOf(collection(900, "Tasks", 1 to 101), collection(901, "Plain", 14 to 20), collection(902, "Nothing", 14 to 999))
        val tasks = listOf(task(101, "Watch intro", 20))
        // "Nothing" holds only the unresolvable ref 999, so it yields no section.
        assertEquals(listOf("Tasks", "Plain"), build(collections, tasks = tasks).sections.map { it.name })
        // With these options the section of plain items is dropped as well, and only the one
        // holding a task remains.
        val onlyTasks = FilterOptions(true, true, true, false, null)
        assertEquals(listOf("Tasks"), build(collections, tasks = tasks, filters = onlyTasks).sections.map { it.name })
    }

    @Test
    fun hiddenAndDisabledTasks() {
        val tasks = listOf(
            task(101, "Hidden", 20, ""","Settings":{"DisplayConditionEnabled":"1"}"""),
            task(102, "Locked", 21, ""","Settings":{"ActivateConditionEnabled":"1"}"""),
        )
        // The task with DisplayConditionEnabled "1" is left out entirely; the one with
        // ActivateConditionEnabled "1" stays but is disabled.
        val items = build(listOf(collection(900, "Start", 1 to 101, 1 to 102)), tasks = tasks).items(0)
        assertEquals(listOf("Locked"), items.map { it.displayName })
        assertFalse(items.single().enabled)
    }

    @Test
    fun menuOpensOnThePinnedSectionAndKeepsOnlyPlayableItems() {
        val rs = build(listOf(collection(900, "First", 14 to 20), collection(901, "Pinned", 14 to 21, pinned = true)))
        // An item with no owner experience, placed alone in a section built by hand.
        val noOwner = ResultItem(1, 5, null, 0, "x", null, true, 128)
        val withOrphan = ResultSet(arrayListOf(rs.sections[0], app.model3.Section("Orphans", listOf(ItemEntry(noOwner, 0)), false, false)), null, null, null, null)
        // filterResultSet drops the section whose only item has no owner and keeps the built one.
        assertEquals(listOf("First"), MenuViewModel.filterResultSet(withOrphan).sections.map { it.name })
        // The index is 1 because the pinned collection is the second one.
        assertEquals(1, MenuViewModel(rs).state.value.selectedTabIndex)
    }

    @Test
    fun searchMatchesSubstringsAcrossSectionsOnceEach() {
        // Task 101 can be reached three ways: directly in Start, through group A, and through
        // group B in More; ref 28 to 28 adds the experience named Help folder both directly and
        // inside B.
        val rs = build(
            listOf(collection(900, "Start", 1 to 101, 6 to 600), collection(901, "More", 6 to 601, 28 to 28)),
            listOf(group(600, "A", 1 to 101), group(601, "B", 1 to 101, 28 to 28)),
            listOf(task(101, "Watch INTRO", 20)),
        )
        val model = MenuViewModel(rs)
        model.search("intro")
        // Matching ignores case, and the task appears once even though it sits in three places.
        assertEquals(listOf("Watch INTRO"), model.state.value.searchResults.map { it.displayName })
        model.search("help")
        assertEquals(listOf("Help folder"), model.state.value.searchResults.map { it.displayName })
        // A blank query is kept as typed but gives no results.
        model.search("   ")
        assertEquals("   ", model.state.value.searchQuery)
        assertTrue(model.state.value.searchResults.isEmpty())
    }

    @Test
    fun filterModesKeepAllIncompleteOrCompleted() {
        // Setting handled makes this the completed item for the filter checks.
        val done = ResultItem(14, 20, null, 1, "done", null, true, 128).apply { handled = true }
        val open = ResultItem(14, 21, null, 2, "open", null, true, 128)
        assertEquals(listOf(FilterMode.All, FilterMode.Incomplete, FilterMode.Completed), FilterMode.options)
        assertEquals(listOf(true, true), listOf(done, open).map { TreeFlattener.matchesFilter(it, FilterMode.All) })
        assertEquals(listOf(false, true), listOf(done, open).map { TreeFlattener.matchesFilter(it, FilterMode.Incomplete) })
        assertEquals(listOf(true, false), listOf(done, open).map { TreeFlattener.matchesFilter(it, FilterMode.Completed) })
    }

    @Test
    fun serverAnswerMarksOnlyCompletedTasks() {
        // Only the entry that is an object with IsCompleted 1 counts; the entry with 0 and the
        // plain number under c are skipped.
        val ids = TaskCompletionSender.parseCompletedTaskIds(
            """{"a":{"TaskId":101,"IsCompleted":1},"b":{"TaskId":102,"IsCompleted":0},"c":7}""")
        assertEquals(setOf(101), ids)
        val rs = build(listOf(collection(900, "Start", 1 to 101, 1 to 102, 14 to 21)),
            tasks = listOf(task(101, "One", 20), task(102, "Two", 20)))
        // The unknown id -1 matches nothing, so only task 101 becomes handled and the plain item
        // keeps false.
        TaskCompletionSender.markTasksCompleted(rs, setOf(101, -1))
        assertEquals(mapOf("One" to true, "Two" to false, "Search tip" to false), rs.items(0).associate { it.displayName to it.handled })
    }

    @Test
    fun serverUrlComesFromTheRegion() {
        val session = app.cache.SessionInfo().apply { playerServer = "http://127.0.0.1:8080/" }
        // The trailing slash of playerServer is removed.
        assertEquals("http://127.0.0.1:8080", TaskCompletionSender.resolveServerUrl(session))
    }
}
