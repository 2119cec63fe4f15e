package app.fuel.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class FuelDatabase_Impl : FuelDatabase() {
  private val _mealDao: Lazy<MealDao> = lazy {
    MealDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _groceryDao: Lazy<GroceryDao> = lazy {
    GroceryDao_Impl(this)
  }

  private val _planDao: Lazy<PlanDao> = lazy {
    PlanDao_Impl(this)
  }

  private val _profileDao: Lazy<ProfileDao> = lazy {
    ProfileDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "4e1c880009fc356934182277e8c36d3d", "699031b54c8047e4e19c2c0dbd446b3e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_profile` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `calorieTarget` REAL NOT NULL, `proteinTarget` REAL NOT NULL, `carbTarget` REAL NOT NULL, `fatTarget` REAL NOT NULL, `mealsPerDay` INTEGER NOT NULL, `groceryDaysPerWeek` INTEGER NOT NULL, `trainingDaysPerWeek` INTEGER NOT NULL, `weightKg` REAL NOT NULL, `preferredFoodsJson` TEXT NOT NULL, `avoidedFoodsJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meals` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `mealTypeRaw` TEXT NOT NULL, `loggedAt` INTEGER NOT NULL, `confidenceRaw` TEXT NOT NULL, `imageSeed` INTEGER NOT NULL, `note` TEXT NOT NULL, `isPlanned` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `food_items` (`id` TEXT NOT NULL, `mealId` TEXT NOT NULL, `name` TEXT NOT NULL, `quantity` REAL NOT NULL, `unit` TEXT NOT NULL, `calories` REAL NOT NULL, `protein` REAL NOT NULL, `carbs` REAL NOT NULL, `fat` REAL NOT NULL, `matchedKey` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`mealId`) REFERENCES `meals`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_food_items_mealId` ON `food_items` (`mealId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` TEXT NOT NULL, `roleRaw` TEXT NOT NULL, `kindRaw` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `payloadJson` TEXT, `linkedMealId` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grocery_items` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `quantity` REAL NOT NULL, `unit` TEXT NOT NULL, `sectionRaw` TEXT NOT NULL, `isChecked` INTEGER NOT NULL, `sortIndex` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stored_plans` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `days` INTEGER NOT NULL, `mealsPerDay` INTEGER NOT NULL, `resultJson` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e1c880009fc356934182277e8c36d3d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `meals`")
        connection.execSQL("DROP TABLE IF EXISTS `food_items`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `grocery_items`")
        connection.execSQL("DROP TABLE IF EXISTS `stored_plans`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUserProfile: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUserProfile.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("calorieTarget", TableInfo.Column("calorieTarget", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("proteinTarget", TableInfo.Column("proteinTarget", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("carbTarget", TableInfo.Column("carbTarget", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("fatTarget", TableInfo.Column("fatTarget", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("mealsPerDay", TableInfo.Column("mealsPerDay", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("groceryDaysPerWeek", TableInfo.Column("groceryDaysPerWeek",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("trainingDaysPerWeek", TableInfo.Column("trainingDaysPerWeek",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("weightKg", TableInfo.Column("weightKg", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("preferredFoodsJson", TableInfo.Column("preferredFoodsJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("avoidedFoodsJson", TableInfo.Column("avoidedFoodsJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserProfile: TableInfo = TableInfo("user_profile", _columnsUserProfile,
            _foreignKeysUserProfile, _indicesUserProfile)
        val _existingUserProfile: TableInfo = read(connection, "user_profile")
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_profile(app.fuel.data.UserProfileEntity).
              | Expected:
              |""".trimMargin() + _infoUserProfile + """
              |
              | Found:
              |""".trimMargin() + _existingUserProfile)
        }
        val _columnsMeals: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMeals.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("mealTypeRaw", TableInfo.Column("mealTypeRaw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("loggedAt", TableInfo.Column("loggedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("confidenceRaw", TableInfo.Column("confidenceRaw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("imageSeed", TableInfo.Column("imageSeed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeals.put("isPlanned", TableInfo.Column("isPlanned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMeals: TableInfo = TableInfo("meals", _columnsMeals, _foreignKeysMeals,
            _indicesMeals)
        val _existingMeals: TableInfo = read(connection, "meals")
        if (!_infoMeals.equals(_existingMeals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |meals(app.fuel.data.MealEntity).
              | Expected:
              |""".trimMargin() + _infoMeals + """
              |
              | Found:
              |""".trimMargin() + _existingMeals)
        }
        val _columnsFoodItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFoodItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("mealId", TableInfo.Column("mealId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("calories", TableInfo.Column("calories", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("protein", TableInfo.Column("protein", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("carbs", TableInfo.Column("carbs", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("fat", TableInfo.Column("fat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFoodItems.put("matchedKey", TableInfo.Column("matchedKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFoodItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFoodItems.add(TableInfo.ForeignKey("meals", "CASCADE", "NO ACTION",
            listOf("mealId"), listOf("id")))
        val _indicesFoodItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFoodItems.add(TableInfo.Index("index_food_items_mealId", false, listOf("mealId"),
            listOf("ASC")))
        val _infoFoodItems: TableInfo = TableInfo("food_items", _columnsFoodItems,
            _foreignKeysFoodItems, _indicesFoodItems)
        val _existingFoodItems: TableInfo = read(connection, "food_items")
        if (!_infoFoodItems.equals(_existingFoodItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |food_items(app.fuel.data.FoodItemEntity).
              | Expected:
              |""".trimMargin() + _infoFoodItems + """
              |
              | Found:
              |""".trimMargin() + _existingFoodItems)
        }
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChatMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("roleRaw", TableInfo.Column("roleRaw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("kindRaw", TableInfo.Column("kindRaw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("linkedMealId", TableInfo.Column("linkedMealId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages,
            _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = read(connection, "chat_messages")
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_messages(app.fuel.data.ChatMessageEntity).
              | Expected:
              |""".trimMargin() + _infoChatMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatMessages)
        }
        val _columnsGroceryItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroceryItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("sectionRaw", TableInfo.Column("sectionRaw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("isChecked", TableInfo.Column("isChecked", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("sortIndex", TableInfo.Column("sortIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroceryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroceryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroceryItems: TableInfo = TableInfo("grocery_items", _columnsGroceryItems,
            _foreignKeysGroceryItems, _indicesGroceryItems)
        val _existingGroceryItems: TableInfo = read(connection, "grocery_items")
        if (!_infoGroceryItems.equals(_existingGroceryItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |grocery_items(app.fuel.data.GroceryItemEntity).
              | Expected:
              |""".trimMargin() + _infoGroceryItems + """
              |
              | Found:
              |""".trimMargin() + _existingGroceryItems)
        }
        val _columnsStoredPlans: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStoredPlans.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredPlans.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredPlans.put("days", TableInfo.Column("days", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredPlans.put("mealsPerDay", TableInfo.Column("mealsPerDay", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredPlans.put("resultJson", TableInfo.Column("resultJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoredPlans: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStoredPlans: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStoredPlans: TableInfo = TableInfo("stored_plans", _columnsStoredPlans,
            _foreignKeysStoredPlans, _indicesStoredPlans)
        val _existingStoredPlans: TableInfo = read(connection, "stored_plans")
        if (!_infoStoredPlans.equals(_existingStoredPlans)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stored_plans(app.fuel.data.StoredPlanEntity).
              | Expected:
              |""".trimMargin() + _infoStoredPlans + """
              |
              | Found:
              |""".trimMargin() + _existingStoredPlans)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_profile", "meals",
        "food_items", "chat_messages", "grocery_items", "stored_plans")
  }

  public override fun clearAllTables() {
    super.performClear(true, "user_profile", "meals", "food_items", "chat_messages",
        "grocery_items", "stored_plans")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MealDao::class, MealDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroceryDao::class, GroceryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlanDao::class, PlanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileDao::class, ProfileDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun mealDao(): MealDao = _mealDao.value

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun groceryDao(): GroceryDao = _groceryDao.value

  public override fun planDao(): PlanDao = _planDao.value

  public override fun profileDao(): ProfileDao = _profileDao.value
}
