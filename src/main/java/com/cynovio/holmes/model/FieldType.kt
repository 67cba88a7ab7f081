/*
 * Form field kinds with codes 0 to 20 and display names. The companion classifies raw integer
 * codes, not enum constants, so callers can pass stored values directly.
 */
package com.cynovio.holmes.model

enum class FieldType constructor(val intValue: Int, val stringValue: String) {
    TEXT(0, "Text"),
    PARAGRAPH(1, "Paragraph"),
    RADIO(2, "Radio"),
    CHECK(3, "Check"),
    LIST(4, "List"),
    HEADER1(5, "Header1"),
    HEADER2(6, "Header2"),
    DATE(7, "Date"),
    NUMBER(8, "Number"),
    CONTACTNO(9, "ContactNo"),
    EMAIL(10, "Email"),
    PHOTO(11, "Photo"),
    FILLER(12, "Filler"),
    ESIGNATURE(13, "ESignature"),
    ADDRESS(14, "Address"),
    LABEL(15, "Label"),
    CALCULATION(16, "Calculation"),
    DATETIME(17, "DateTime"),
    BARCODE(18, "Barcode"),
    TIME(19, "Time"),
    RANDOMCODEGENERATOR(20, "RandomCodeGenerator");

    companion object {
        /**
         * Only codes 11 (PHOTO) and 13 (ESIGNATURE) are excluded; any other Int returns true,
         * including unknown codes such as 99.
         */
        fun isPrintable(value: Int): Boolean {
            return value != PHOTO.intValue && value != ESIGNATURE.intValue

        }

        /**
         * Example: 0 (TEXT) and 14 (ADDRESS) return true, while 5, 12, 15, 16, -1 and 21 return
         * false. The upper bound is recomputed from values() on each call, so adding a constant
         * with a higher code extends the accepted range automatically.
         */
        fun isEditable(value: Int): Boolean {
            if (value == HEADER1.intValue)
                return false

            if (value == HEADER2.intValue)
                return false

            if (value == FILLER.intValue)
                return false

            if (value == CALCULATION.intValue)
                return false

            // Headers, filler, calculation and label are not editable; values outside 0 (TEXT) to
            // the largest intValue also return false.
            return if (value == LABEL.intValue) false else !(value < 0 || value > values().map { it.intValue }.max()!!)

        }
    }
}
