/*
 * Carries whether a location provider was turned on or off.
 */
package com.cynovio.holmes.location.service

class LocationProviderChangedEvent(val enabled:Boolean)
