/*
 * Declares the DAO contract for Agent records, keyed by String.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Agent

interface AgentDao : DaoTemplate<Agent, String>
