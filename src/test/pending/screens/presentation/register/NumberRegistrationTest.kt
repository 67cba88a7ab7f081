package presentation.register

// Test methods still to pass; they go into src/test/kotlin/presentation/register/NumberRegistrationTest.kt and use its set-up and helpers.

    @Test
    fun numberScreenRefusesBadNumbersAndShowsTheLicenceRefusal() {
        val activity = Robolectric.buildActivity(NumberRegistrationActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.mobile_number_input)
        val request = activity.findViewById<Button>(R.id.btn_request_otp)

        for (bad in listOf("", "not a number")) {
            input.setText(bad); request.performClick()
            assertNotNull(input.error)
        }
        assertEquals(0, licence.requests.size)

        input.setText("0917 123 4567"); request.performClick()
        waitUntil { licence.requests.isNotEmpty() }
        waitUntil { activity.findViewById<TextView>(DesignR.id.snackbar_text) != null }
        assertEquals("This device is not registered or has been deactivated.",
                activity.findViewById<TextView>(DesignR.id.snackbar_text).text.toString())
    }
