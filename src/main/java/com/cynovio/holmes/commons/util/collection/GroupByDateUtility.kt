/*
 * Sorts items into named buckets by how their date relates to today: earlier or later this week,
 * last or next week, earlier or later this month, or a month-and-year label otherwise. Callers set
 * bucket names through the chained setters, then call groupByDate with a Transformer that extracts
 * each item's date. groupByDate computes midnight boundaries for the current Sunday-to-Saturday
 * week, the neighbouring weeks and the month, then tests each date against them in a fixed order.
 * A bucket whose name was never set drops its items.
 */
package com.cynovio.holmes.commons.util.collection

import org.apache.commons.lang3.time.DateUtils
import java.util.Calendar
import java.util.Date

class GroupByDateUtility<T>() {
    private var todayGroupName: String? = null
    private var laterThisWeekGroupName: String? = null
    private var nextWeekGroupName: String? = null
    private var laterThisMonthGroupName: String? = null
    private var earlierThisWeekGroupName: String? = null
    private var lastWeekGroupName: String? = null
    private var earlierThisMonthGroupName: String? = null
    private var notSetGroupName: String? = null

    /**
     * Appends item under groupName, creating the list on first use; a null name discards the item.
     */
    private fun createOrUpdateTaskGroupList(groupList: MutableMap<String, MutableList<T>>, groupName: String?, item: T) {
        if (groupName == null)
            return

        if (groupList.containsKey(groupName)) {
            groupList[groupName]!!.add(item)
        } else {
            groupList.put(groupName, mutableListOf())
            groupList[groupName]!!.add(item)
        }
    }

    fun groupByDate(list: List<T>, transformer: Transformer<Date, T>): Map<String, List<T>> {
        // Truncation to DATE gives midnight, so every boundary below is a day start in the default
        // time zone.
        val today = DateUtils.truncate(Calendar.getInstance().time, Calendar.DATE)
        val thisWeekStartDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE)
        val thisWeekEndDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE)
        val lastWeekStartDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE)
        val nextWeekEndDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE)
        val thisMonthStartDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE)
        val thisMonthFirstWeekEndDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE)
        val thisMonthEndDay = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE)

        // Runs from 1 for Sunday to 7 for Saturday. For example, on a Wednesday (4) the offsets
        // below move -3 to Sunday, +3 to Saturday, -10 to last Sunday and +10 to next Saturday.
        val today_day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val thisWeekEndOffset = 7 - today_day
        val thisMonthNoOfDays = thisMonthEndDay.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Days left after today in the month; adding this count lands on the month's last day.
        val thisMonthPassedDays = thisMonthNoOfDays - today.date

        thisWeekStartDay.add(Calendar.DATE, -(today_day - 1))
        thisWeekEndDay.add(Calendar.DATE, thisWeekEndOffset)
        lastWeekStartDay.add(Calendar.DATE, -(today_day + 6))
        nextWeekEndDay.add(Calendar.DATE, thisWeekEndOffset + 7)

        // Going back day-of-month minus one days gives the first of the month.
        thisMonthStartDay.add(Calendar.DATE, -today.date + 1)
        thisMonthEndDay.add(Calendar.DATE, thisMonthPassedDays)

        val thisMonthWeekDay = thisMonthStartDay.time.day
        val thisMonthFirstWeekEndOffset = 6 - thisMonthWeekDay

        thisMonthFirstWeekEndDay.add(Calendar.DATE, -today.date + 1)
        thisMonthFirstWeekEndDay.add(Calendar.DATE, thisMonthFirstWeekEndOffset)

        val groupedTasks = mutableMapOf<String, MutableList<T>>()

        for (task in list) {
            val taskDate = transformer.transform(task)

            // Items without a date go to the not-set bucket.
            if (taskDate == null) {
                createOrUpdateTaskGroupList(groupedTasks, notSetGroupName, task)
            } else {
                // Only a date exactly at today's midnight counts as today.
                if (taskDate == today) {
                    createOrUpdateTaskGroupList(groupedTasks, todayGroupName, task)
                } else if ((taskDate.after(thisWeekStartDay.time) || taskDate == thisWeekStartDay.time) && taskDate.before(today)) {
                    createOrUpdateTaskGroupList(groupedTasks, earlierThisWeekGroupName, task)
                } else if ((taskDate.after(lastWeekStartDay.time) || taskDate == lastWeekStartDay.time) && taskDate.before(thisWeekStartDay.time)) {
                    createOrUpdateTaskGroupList(groupedTasks, lastWeekGroupName, task)
                } else if ((taskDate.after(thisMonthStartDay.time) || taskDate == thisMonthStartDay.time) && taskDate.before(lastWeekStartDay.time)) {
                    createOrUpdateTaskGroupList(groupedTasks, earlierThisMonthGroupName, task)
                } else if (taskDate.after(today) && (taskDate.before(thisWeekEndDay.time) || taskDate == thisWeekEndDay.time)) {
                    createOrUpdateTaskGroupList(groupedTasks, laterThisWeekGroupName, task)
                } else if (taskDate.after(thisWeekEndDay.time) && (taskDate.before(nextWeekEndDay.time) || taskDate == nextWeekEndDay.time)) {
                    createOrUpdateTaskGroupList(groupedTasks, nextWeekGroupName, task)
                } else if (taskDate.after(nextWeekEndDay.time) && (taskDate.before(thisMonthEndDay.time) || taskDate == thisMonthEndDay.time)) {
                    createOrUpdateTaskGroupList(groupedTasks, laterThisMonthGroupName, task)
                } else {
                    val c = Calendar.getInstance()
                    c.time = taskDate
                    val groupName = String.format("%1\$tB %1\$tY", taskDate).toUpperCase()
                    createOrUpdateTaskGroupList(groupedTasks, groupName, task)
                }
            }
        }

        return groupedTasks
    }

    /**
     * Each setter stores one bucket name and returns this, so calls can be chained before
     * groupByDate.
     */
    fun setEarlierThisMonthGroupName(earlierThisMonthGroupName: String): GroupByDateUtility<T> {
        this.earlierThisMonthGroupName = earlierThisMonthGroupName

        return this
    }

    fun setEarlierThisWeekGroupName(earlierThisWeekGroupName: String): GroupByDateUtility<T> {
        this.earlierThisWeekGroupName = earlierThisWeekGroupName

        return this
    }

    fun setLastWeekGroupName(lastWeekGroupName: String): GroupByDateUtility<T> {
        this.lastWeekGroupName = lastWeekGroupName

        return this
    }

    fun setLaterThisMonthGroupName(laterThisMonthGroupName: String): GroupByDateUtility<T> {
        this.laterThisMonthGroupName = laterThisMonthGroupName

        return this
    }

    fun setLaterThisWeekGroupName(laterThisWeekGroupName: String): GroupByDateUtility<T> {
        this.laterThisWeekGroupName = laterThisWeekGroupName

        return this
    }

    fun setNextWeekGroupName(nextWeekGroupName: String): GroupByDateUtility<T> {
        this.nextWeekGroupName = nextWeekGroupName

        return this
    }

    fun setNotSetGroupName(notSetGroupName: String): GroupByDateUtility<T> {
        this.notSetGroupName = notSetGroupName

        return this
    }

    fun setTodayGroupName(todayGroupName: String): GroupByDateUtility<T> {
        this.todayGroupName = todayGroupName

        return this
    }
}
