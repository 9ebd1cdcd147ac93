/*
 * Contract for handing on a newly read VIN. DevicesService calls it once per changed VIN.
 */
package com.ut.eld.data.repository

interface UpdateVinUseCase {
    fun updateVin(vin: String)
}
