/*
 * Names the two workflow variants the presentation layer can select between.
 */
package com.cynovio.holmes.presentation

enum class WorkFlow {
    IREPORT,
    MPOWER
}
