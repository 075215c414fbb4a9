/*
 * Normalises and validates the new branding before anything is stored, then replaces the
 * business's brand through a settings change.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.export.Brand
import zw.co.zimbiz.core.model.Branding

suspend fun BizViewModel.changeBranding(input: Branding) {
    val branding = Brand.normalise(input)
    Brand.validate(branding)
    change("settings", "Business branding changed") { current ->
        val business = current.business!!
        current.copy(business = business.copy(brand = branding))
    }
}
