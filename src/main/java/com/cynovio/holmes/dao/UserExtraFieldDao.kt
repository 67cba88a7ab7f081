/*
 * Declares String-keyed data access for UserExtraField records, adding nothing beyond the
 * inherited template.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserExtraField

interface UserExtraFieldDao : DaoTemplate<UserExtraField, String>
