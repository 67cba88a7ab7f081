/*
 * Builds a SQL statement as text, starting from "<statement> FROM <table> WHERE ". Each
 * applyFilter call puts the current query in slot {0} of an operator template and the filter in
 * slot {1}, so filters stack in call order. count() swaps the select-all for COUNT(*), and build()
 * returns the text.
 */
package com.cynovio.holmes.util.query

import java.text.MessageFormat

class TaskQueryBuilder(table: String, type: StatementType) {

    private val formatsMap= HashMap<String,String>()
    companion object {
        val AND = "AND"
        val OR = "OR"
        val IN = "IN"
        val NONE = "NONE"
    }

    private var query: String

    init {
        query = "{0} FROM {1} WHERE "
        formatsMap.put(AND,"{0} AND {1}")
        formatsMap.put(OR,"{0} OR {1}")
        formatsMap.put(NONE,"{0} {1}")
        formatsMap.put(IN,"{0} IN ({1})")
        query = MessageFormat.format(query, type.value(), table)
    }

    private fun convertListToCSV(list: List<String>): String {
        val builder = StringBuilder()
        list.forEach {
            builder.append("'")
            // Quotes inside a value are doubled so it stays one SQL literal
            builder.append(it.replace("'", "''"))
            builder.append("'")
            builder.append(",")
        }
        // This drops the trailing comma, so the list must hold at least one item; ["a", "b'c"]
        // gives 'a','b''c'.
        return builder.deleteCharAt(builder.length - 1).toString()
    }


    /**
     * With IN and ["x"], "SELECT * FROM t WHERE col" becomes "SELECT * FROM t WHERE col IN ('x')".
     */
    fun applyFilter(operator: String, filter: List<String>): TaskQueryBuilder {
        query = MessageFormat.format(formatsMap[operator], query, convertListToCSV(filter))
        return this
    }

    fun applyFilter(operator: String, filter: String): TaskQueryBuilder {
        query = MessageFormat.format(formatsMap[operator], query, filter)
        return this
    }

    fun build(): String = query

    fun count(): TaskQueryBuilder {
        // Every asterisk in the query is replaced, including any inside filters; a Delete
        // statement has none and is left unchanged.
        query = query.replace("*", "COUNT(*)")
        return this
    }

    enum class StatementType(private val statementType: String) {
        SelectAll("SELECT *"),
        Delete("DELETE");

        internal fun value() = statementType
    }
}
