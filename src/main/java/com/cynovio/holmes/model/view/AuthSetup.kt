/*
 * Holds password policy limits; each starts at 0 until it is set.
 */
package com.cynovio.holmes.model.view

class AuthSetup {
    var passwordIntervalInDays = 0
    var passwordPromptInDays = 0
    var passwordMinimumLength = 0
    var passwordMaximumLength = 0
    var passwordMinimumUpperCase = 0
    var passwordMinimumLowerCase = 0
    var passwordMinimumNumericCharacters = 0
    var passwordMinimumSpecialCharacters = 0
    var purgePasswordRetentionInDays = 0
}
