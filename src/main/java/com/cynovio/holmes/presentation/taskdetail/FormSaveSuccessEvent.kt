/*
 * A class with no state or members; its type is the only information it carries.
 */
package com.cynovio.holmes.presentation.taskdetail

class FormSaveSuccessEvent
