/*
 * The application: builds the one database, the services picked by the settings, the store, the
 * theme manager and the dish image cache, and seeds the first launch.
 *
 * Settings (system properties, empty meaning unset): fuel.openai.key, fuel.openai.url (the
 * OpenAI client's base URL) and fuel.backend.url. With none set every service is the offline one.
 */
package app.fuel

import android.app.Application
import androidx.room.Room
import app.fuel.data.FuelDatabase
import app.fuel.services.BackendAIClient
import app.fuel.services.CachedBackendDishImageService
import app.fuel.services.CachedBackendFoodParsingService
import app.fuel.services.ChatIntentRouter
import app.fuel.services.DishImageCache
import app.fuel.services.MockDishImageService
import app.fuel.services.MockFixTodayService
import app.fuel.services.MockFoodParsingService
import app.fuel.services.MockGroceryPlanningService
import app.fuel.services.MockMealPlanningService
import app.fuel.services.OpenAIAssistant
import app.fuel.services.OpenAIClient
import app.fuel.services.OpenAIDishImageService
import app.fuel.services.OpenAIFoodParsingService
import app.fuel.services.OpenAIMealPlanningService
import app.fuel.services.SeedData
import app.fuel.store.AppStore
import app.fuel.ui.theme.ThemeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Each of these four fields is assigned only inside onCreate. Reading one before onCreate has run
 * throws UninitializedPropertyAccessException. MainActivity reads the store, the dish image cache
 * and the theme manager from here.
 */
class FuelApp : Application() {
    lateinit var database: FuelDatabase
    lateinit var store: AppStore
    lateinit var themeManager: ThemeManager
    lateinit var dishImageCache: DishImageCache

    /**
     * The store, the dish image cache and the seeding launch all share this scope. Because of the
     * SupervisorJob, a child that fails, such as the seeding job, does not cancel the scope for
     * the others. Work runs on Dispatchers.Default, not on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // A property that is missing or blank comes back as null from setting. So a value of "  "
        // counts as unset, exactly like an absent property.
        val openAIKey = setting("fuel.openai.key")
        val backendUrl = setting("fuel.backend.url")
        database = Room.databaseBuilder(this, FuelDatabase::class.java, "fuel.db").build()

        // An OpenAI client is built only when a key is set. The custom base URL is used only when
        // fuel.openai.url is also non-blank; otherwise the client's own default applies.
        val openAI = openAIKey?.let { key ->
            setting("fuel.openai.url")?.let { OpenAIClient(key, baseUrl = it) } ?: OpenAIClient(key)
        }
        val backend = backendUrl?.let { BackendAIClient(it) }
        val offlineImages = MockDishImageService()
        // OpenAI takes precedence over the backend. If both the key and fuel.backend.url are set,
        // the backend client is built but never handed to the router. Only the OpenAI router gets
        // a fifth argument, the assistant.
        val router = when {
            openAI != null -> ChatIntentRouter(
                OpenAIFoodParsingService(openAI), OpenAIMealPlanningService(openAI),
                MockGroceryPlanningService(), MockFixTodayService(), OpenAIAssistant(openAI),
            )
            backend != null -> ChatIntentRouter(
                CachedBackendFoodParsingService(backend, MockFoodParsingService()), MockMealPlanningService(),
                MockGroceryPlanningService(), MockFixTodayService(),
            )
            else -> ChatIntentRouter(
                MockFoodParsingService(), MockMealPlanningService(), MockGroceryPlanningService(), MockFixTodayService(),
            )
        }
        // Image services follow the same precedence as the router. The single offlineImages
        // instance is both the last fallback and the second argument of the backend image service.
        val images = when {
            openAI != null -> OpenAIDishImageService(openAI)
            backend != null -> CachedBackendDishImageService(backend, offlineImages)
            else -> offlineImages
        }

        // The store and the image cache receive the same application scope, so their background
        // work outlives any one activity.
        store = AppStore(database, router, scope)
        themeManager = ThemeManager(getSharedPreferences("fuel", MODE_PRIVATE))
        dishImageCache = DishImageCache(images, cacheDir, scope)
        // Seeding is launched without waiting, so onCreate returns before it ends. hasOpenAI
        // depends only on the key being set, not on the URL.
        scope.launch { SeedData.seedIfNeeded(database, hasOpenAI = openAIKey != null) }
    }

    /**
     * takeIf turns an empty or whitespace-only property into null. That lets a caller chain with
     * ?.let and fall back with ?: as onCreate does.
     */
    private fun setting(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }
}
