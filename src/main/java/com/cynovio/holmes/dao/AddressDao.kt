/*
 * Declares the DAO contract for AddressEntity rows, keyed by Int.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.AddressEntity

interface AddressDao : DaoTemplate<AddressEntity, Int>
