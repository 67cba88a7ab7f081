package com.cynovio.mpower.presentation

// Test methods still to pass; they go into src/test/kotlin/com/cynovio/mpower/presentation/AppStartTest.kt and use its set-up and helpers.

    @Test
    fun loginFromTheStartIsRefusedByTheLicenceServerAndEmptyFieldsAreCaughtFirst() {
        val login = loginScreen()
        login.logIn("", "Field#2024")
        assertEquals(app.getString(R.string.error_field_required),
                login.findViewById<TextInputLayout>(R.id.txt_input_layout_user_name).error.toString())
        assertTrue(licence.requests.isEmpty())

        login.logIn("ana.reyes", "Field#2024")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "This device is not registered or has been deactivated." })
    }

    @Test
    fun rightPasswordBehindTheLicenceCheckReachesTheConfigDownload() {
        registeredDevice()
        val login = loginScreen()
        login.logIn("ana.reyes", "Field#2024")
        assertTrue(waitFor { startedNext(login) == ConfigDownloadActivity::class.java.name })
    }

    @Test
    fun storedCredentialsLogInOfflineWhileTheTenantIsDown() {
        registeredDevice()
        val online = loginScreen()
        online.logIn("ana.reyes", "Field#2024")
        assertTrue(waitFor { startedNext(online) == ConfigDownloadActivity::class.java.name })
        tenant.stop()
        // A remembered user name sends the login through the licence pre-check again, which its stand-in refuses.
        InjectionCore.provideSessionValuesDataSource().lastUserName = null
        val offline = loginScreen()
        offline.logIn("ana.reyes", "Field#2024")
        assertTrue(waitFor { startedNext(offline) == ConfigDownloadActivity::class.java.name })
    }

    @Test
    fun inactivityEndsTheSessionOnTheLogoutScreen() {
        InjectionCore.provideSettingsDataSource().timeout = 2000
        InjectionCore.provideSessionValuesDataSource().isLoggedIn = true
        InjectionCore.provideSessionValuesDataSource().agentId = "agent-1"
        Robolectric.buildActivity(TaskListActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }
        assertTrue(started.contains(LogoutActivity::class.java.name))
    }
