/*
 * Builds a PasswordValidator from an AuthSetup and checks each policy rule on its own, then the
 * reuse check. checks returns six results in a fixed order: minimum length, maximum length,
 * uppercase, lowercase, digit and special character. That order is the one the expected lists
 * follow.
 */
package com.cynovio.mpower.presentation.changepassword

import org.robolectric.RuntimeEnvironment
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.util.InjectionCore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The password policy check, with the tenant's policy (8-32 characters, one of each class). */
@RunWith(RobolectricTestRunner::class)
class PasswordValidatorTest {
    private val validator = PasswordValidator(RuntimeEnvironment.getApplication(), AuthSetup().apply {
        passwordMinimumLength = 8; passwordMaximumLength = 32; passwordMinimumUpperCase = 1
        passwordMinimumLowerCase = 1; passwordMinimumNumericCharacters = 1; passwordMinimumSpecialCharacters = 1
    })

    private fun checks(p: String) = listOf(validator.isMinimumCharSatisfied(p), validator.isMaximumCharSatisfied(p),
        validator.isMinimumUpperCaseSatisfied(p), validator.isMinimumLowerCaseSatisfied(p),
        validator.isMinimumNumericSatisfied(p), validator.isMinimumSpecialCharSatisfied(p))

    @Test
    fun eachRuleOfThePolicyIsChecked() {
        assertEquals(listOf(true, true, true, true, true, true), checks("Field#2024"))
        // A five-letter lowercase word fails minimum length, uppercase, digit and special, and
        // passes maximum length and lowercase.
        assertEquals(listOf(false, true, false, true, false, false), checks("field"))
        // Ten characters plus thirty more makes forty, over the maximum of 32, while every other
        // rule still holds.
        assertEquals(listOf(true, false, true, true, true, true), checks("Field#2024" + "x".repeat(30)))
    }

    @Test
    fun theLastPasswordCannotBeReused() {
        // The reuse check reads the session's last password, so it is set here along with a base
        // URL.
        InjectionCore.provideSessionValuesDataSource().apply { baseUrl = "http://localhost"; lastPassword = "Field#2024" }
        assertEquals(true, validator.isNewPasswordAlreadyUsed("Field#2024"))
        // Any other value, even one differing only in its last digit, counts as not used.
        assertEquals(false, validator.isNewPasswordAlreadyUsed("Field#2025"))
    }
}
