package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import zw.co.zimbiz.core.data.Repository
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Branding
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.security.SecureSettings

class BizViewModel(
    private val repository: Repository,
    val secure: SecureSettings,
) : ViewModel() {

    val user = MutableStateFlow<LocalUser?>(null)

    fun onboard(business: Business, pin: String) = run {
        if (book.value.business != null || business.name.isBlank() || business.owner.isBlank()) throw IllegalArgumentException("Enter business and owner names")
        Validation.currency(business.currency)
        Validation.rate(business.rate, business.dual)
        val owner = LocalUser(name = business.owner, owner = true)
        // The PIN is hashed on the Default dispatcher and stored under the owner's id; a blank PIN
        // stores nothing.
        if (pin.isNotBlank()) secure.put("pin." + owner.id, withContext(Dispatchers.Default) { PinSecurity.hash(pin) })
        var next = Book(business = business, users = listOf(owner))
        if (business.demo) {
            // Demo data: two products with opening stock, one customer and a sale dated a day back.
            val oil = Product(name = "DEMO • Cooking oil 2L", category = "Groceries", cost = "3.20", price = "4.50", quantity = "24")
            val maize = Product(name = "DEMO • Maize meal 10kg", category = "Groceries", cost = "5.00", price = "7.50", quantity = "4")
            val customer = Customer(name = "DEMO • Tariro", phone = "0000000000")
            next = next.copy(
                products = listOf(oil, maize),
                customers = listOf(customer),
                movements = listOf(oil, maize).map { Movement(productId = it.id, delta = it.quantity, reason = "Demo opening stock") },
            )
            // The demo sale goes through Rules.checkout, so it changes stock and records its
            // payment like a real sale; 86_400_000 ms is one day, so the sale is dated a day back.
            next = Rules.checkout(next, listOf(CartItem(oil.id, "2")), "USD", listOf(Payment("Cash", "5")), customer.id, owner.name, "Fictional demo sale", System.currentTimeMillis() - 86_400_000L)
        }
        // The business check is repeated inside mutate because the one done earlier reads
        // book.value and could be stale by the time the change is applied; this prevents a second
        // onboarding from overwriting an existing book.
        repository.mutate { current ->
            if (current.business != null) throw IllegalArgumentException("This device already has a business")
            next
        }
        user.value = owner
    }

    fun product(p: Product) = run { saveProduct(p) }

    fun logo(context: Context, uri: Uri) = run {
        // The permission check runs before the file copy, so a refused user never copies media.
        check("settings")
        val name = withContext(Dispatchers.IO) { LocalMedia.copyLogo(context, uri) }
        change("settings", "Business logo changed") { it.copy(business = it.business!!.copy(logo = name)) }
    }

    fun removeLogo() = run { change("settings", "Business logo removed") { it.copy(business = it.business!!.copy(logo = null)) } }

    fun brand(branding: Branding) = run {
        check("settings")
        // Negative loyalty rates are clamped to 0.
        val loyaltyRate = Rules.cents(branding.loyaltyPerCurrency).coerceAtLeast(0)
        val terms = branding.link("terms"); val privacy = branding.link("privacy"); val footer = Validation.optional(branding.footer, "Footer", 240)
        change("settings", "Branding updated") { old ->
            val business = old.business!!
            old.copy(business = business.copy(
                receiptFooter = footer.ifBlank { "Thanks for trading with Zimbiz." }, termsUrl = terms, privacyUrl = privacy,
                receiptLogo = branding.receiptLogo, receiptPrinter = branding.receiptPrinter, loyaltyEnabled = branding.loyaltyEnabled,
                rewardPerCentCents = loyaltyRate, autoReorderEnabled = branding.autoReorderEnabled, onlineStoreEnabled = branding.onlineStoreEnabled,
                deliveryNote = Validation.optional(branding.deliveryNote, "Delivery note", 240),
                onlineStoreSlug = branding.storeSlug.trim().lowercase().ifBlank { Cloner.slug(business.name, business.id) }.replace(Regex("[^a-z0-9]+"), "-").trim('-').take(64),
            ))
        }
    }

    fun attachProduct(context: Context, product: Product, uri: Uri) = run {
        check("inventory")
        val name = withContext(Dispatchers.IO) { LocalMedia.copyLogo(context, uri) }
        saveProduct(product.copy(image = name))
    }

    private suspend fun saveProduct(p: Product) = change("inventory", "Product updated") { old ->
        val name = Validation.text(p.name, "Name", 160)
        val cost = Validation.money(p.cost, "Cost", allowZero = true)
        val price = Validation.money(p.price, "Selling price", allowZero = false)
        val qty = Validation.quantity(p.quantity, "Quantity", allowZero = true)
        val min = Validation.quantity(p.threshold, "Minimum stock")
        val reorder = Validation.quantity(p.reorder, "Reorder quantity")
        val category = Validation.text(p.category, "Category", 80)
        val image = Validation.optional(p.image, "Image", 280)
        // Names compare trimmed and lowercased, and archived products are ignored, so a retired
        // name can be reused; the product's own id is excluded so saving without renaming passes.
        val dup = old.products.any { it.id != p.id && it.active && it.name.trim().lowercase() == name.lowercase() }
        if (dup) throw IllegalArgumentException("Another product already uses this name")
        // Only new products (null id) may revive an archived one; the archived product must match
        // on both name and category, and the revived copy keeps its old id with a "Product
        // restored" movement carrying the entered quantity.
        if (p.id == null) {
            // A new product matching an archived one brings the archived product back.
            old.products.firstOrNull { !it.active && it.name.trim().lowercase() == name.lowercase() && it.category.trim().lowercase() == category.lowercase() }?.let { archived ->
                return@change old.copy(products = old.products.map { if (it.id == archived.id) archived.copy(name = name, category = category, price = price, cost = cost, quantity = qty, threshold = min, reorder = reorder, image = image, active = true) else it }, movements = old.movements + Movement(productId = archived.id, delta = qty, reason = "Product restored"))
            }
        }
        // An id that no longer matches any product fails instead of quietly creating a new
        // product.
        val target = p.id?.let { id -> old.products.find { it.id == id } ?: throw IllegalStateException("That product no longer exists") }
        val candidate = target?.copy(name = name, category = category, cost = cost, price = price, quantity = qty, threshold = min, reorder = reorder, image = image)
            ?: Product(name = name, category = category, cost = cost, price = price, quantity = qty, threshold = min, reorder = reorder, image = image)
        var out = old.copy(products = if (target == null) old.products + candidate else old.products.map { if (it.id == target.id) candidate else it })
        // An edit that changes the quantity records the new count as a "Stock count" movement;
        // edits that leave the quantity unchanged add none.
        if (target != null && target.quantity != candidate.quantity) out = out.copy(movements = out.movements + Movement(productId = target.id, delta = candidate.quantity, reason = "Stock count"))
        // Opening stock is logged only when the quantity parses to a nonzero number; a blank or
        // "0" quantity adds no movement, while an unparsable text still adds one.
        if (target == null && qty.isNotBlank() && qty.toDoubleOrNull() != 0.0) out = out.copy(movements = out.movements + Movement(productId = candidate.id, delta = qty, reason = "Opening stock"))
        out
    }
}
