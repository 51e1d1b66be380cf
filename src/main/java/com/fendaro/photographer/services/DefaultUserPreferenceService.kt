/*
 * Holds the app's persisted user settings and bookkeeping values. Each one is a typed preference
 * object bound to one SharedPreferences key with a serializer, and non-null ones also carry a
 * fallback value. Other code reads and writes settings such as camera side, frequency, flash and
 * the boolean flags through these objects. Building the service also runs startup bookkeeping: it
 * ensures a unique identifier is stored and reported to Crashlytics, records first-launch dates,
 * and tracks the current and previous app version codes, raising first-use flags on the shared
 * Configurations object.
 */
package com.fendaro.photographer.services

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.fendaro.photographer.services.models.Configurations
import com.fendaro.photographer.services.models.UserPreferenceFlag
import com.fendaro.photographer.services.models.UserPreferenceNonNull
import com.fendaro.photographer.services.models.UserPreferenceNullable
import com.fendaro.photographer.services.models.preferences.CameraSide
import com.fendaro.photographer.services.models.preferences.Flash
import com.fendaro.photographer.services.models.preferences.Frequency
import com.fendaro.photographer.services.models.preferences.InitialTimerDelay
import com.fendaro.photographer.services.models.preferences.NumberOfImages
import com.fendaro.photographer.services.models.preferences.serialization.DateSerializerNonnull
import com.fendaro.photographer.services.models.preferences.serialization.DateSerializerNullable
import java.util.Date
import java.util.UUID
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * The context is used only in init to look up the app version code, and configurations is written
 * there to receive the first-launch and new-version flags.
 */
class DefaultUserPreferenceService constructor(
    private val context: Context,
    private val sharedPreferences: SharedPreferences,
    private val configurations: Configurations
) {

    // IDs
    val uniqueIdentifier: UserPreferenceNonNull<String> = object : UserPreferenceNonNull<String>(
        sharedPreferences = sharedPreferences,
        key = "uniqueIdentifier",
        defaultValue = UUID.randomUUID().toString(),
        strategy = String.serializer()
    ) {}

    // User Settings
    val cameraSide: UserPreferenceNonNull<CameraSide> = object : UserPreferenceNonNull<CameraSide>(
        sharedPreferences = sharedPreferences,
        key = "cameraSide",
        defaultValue = CameraSide.BACK,
        strategy = CameraSide.serializer()
    ) {}
    val frequency: UserPreferenceNonNull<Frequency> = object : UserPreferenceNonNull<Frequency>(
        sharedPreferences = sharedPreferences,
        key = "frequency",
        defaultValue = Frequency.defaultNormal,
        strategy = Frequency.serializer()
    ) {}
    val numberOfImages: UserPreferenceNonNull<NumberOfImages> = object : UserPreferenceNonNull<NumberOfImages>(
        sharedPreferences = sharedPreferences,
        key = "numberOfImages",
        defaultValue = NumberOfImages.defaultValue,
        strategy = NumberOfImages.serializer()
    ) {}
    val initialTimerDelay: UserPreferenceNonNull<InitialTimerDelay> = object : UserPreferenceNonNull<InitialTimerDelay>(
        sharedPreferences = sharedPreferences,
        key = "initialTimerDelay",
        defaultValue = InitialTimerDelay.defaultTimeBasedValue,
        strategy = InitialTimerDelay.serializer()
    ) {}
    val flash: UserPreferenceNonNull<Flash> = object : UserPreferenceNonNull<Flash>(
        sharedPreferences = sharedPreferences,
        key = "flash",
        defaultValue = Flash.OFF,
        strategy = Flash.serializer()
    ) {}
    /**
     * Boolean settings are built through UserPreferenceFlag.create, so no serializer is passed for
     * them, unlike the typed preferences above.
     */
    val shouldCaptureVideo = UserPreferenceFlag.create(
        sharedPreferences = sharedPreferences,
        key = "shouldCaptureVideo",
        defaultValue = false
    )
    val shouldShowGrid = UserPreferenceFlag.create(
        sharedPreferences = sharedPreferences,
        key = "shouldShowGrid",
        defaultValue = false
    )
    val shouldShowNextPhotoProgressBar = UserPreferenceFlag.create(
        sharedPreferences = sharedPreferences,
        key = "shouldShowNextPhotoProgressBar",
        defaultValue = true
    )
    val shouldMirrorSelfies = UserPreferenceFlag.create(
        sharedPreferences = sharedPreferences,
        key = "shouldMirrorSelfies",
        defaultValue = true
    )
    val shouldPlaySoundBeforeEachPhoto = UserPreferenceFlag.create(
        sharedPreferences = sharedPreferences,
        key = "shouldPlaySoundBeforeEachPhoto",
        defaultValue = true
    )
    /**
     * Stored as a serialized set of strings, starting from an empty set when nothing has been
     * recorded.
     */
    val askedForPermission: UserPreferenceNonNull<Set<String>> = object : UserPreferenceNonNull<Set<String>>(
        sharedPreferences = sharedPreferences,
        key = "askedForPermission",
        defaultValue = emptySet(),
        strategy = SetSerializer(String.serializer())
    ) {}

    /**
     * There is no default, so null here is the signal init uses to treat the current launch as the
     * first one for this installation.
     */
    val firstTimeAppLaunched: UserPreferenceNullable<Date> = object : UserPreferenceNullable<Date>(
        sharedPreferences = sharedPreferences,
        key = "firstTimeAppLaunched",
        strategy = DateSerializerNullable
    ) {}
    val timesTimerRecordingStarted: UserPreferenceNonNull<Int> = object : UserPreferenceNonNull<Int>(
        sharedPreferences = sharedPreferences,
        key = "timesTimerRecordingStarted",
        defaultValue = 0,
        strategy = Int.serializer()
    ) {}
    /**
     * Holds the version code that was most recent before the latest upgrade, and it stays null
     * until an upgrade from a recorded version happens.
     */
    val previousAppVersionUsed: UserPreferenceNullable<Int> = object : UserPreferenceNullable<Int>(
        sharedPreferences = sharedPreferences,
        key = "previousAppVersionUsed",
        strategy = Int.serializer().nullable
    ) {}
    val mostRecentAppVersionUsed: UserPreferenceNullable<Int> = object : UserPreferenceNullable<Int>(
        sharedPreferences = sharedPreferences,
        key = "mostRecentAppVersionUsed",
        strategy = Int.serializer().nullable
    ) {}
    /**
     * The Date() default is taken when this service is constructed, so until a value is stored it
     * reflects construction time. Init stores a real value on first launch.
     */
    val mediaCollectionCreationDate: UserPreferenceNonNull<Date> = object : UserPreferenceNonNull<Date>(
        sharedPreferences = sharedPreferences,
        key = "mediaCollectionCreationDate",
        defaultValue = Date(),
        strategy = DateSerializerNonnull
    ) {}
    val timestampAppRatingRequested: UserPreferenceNullable<Date> = object : UserPreferenceNullable<Date>(
        sharedPreferences = sharedPreferences,
        key = "timestampAppRatingRequested",
        strategy = DateSerializerNullable
    ) {}
    val timestampOnboardingFinished: UserPreferenceNullable<Date> = object : UserPreferenceNullable<Date>(
        sharedPreferences = sharedPreferences,
        key = "timestampOnboardingFinished",
        strategy = DateSerializerNullable
    ) {}

    /**
     * These steps read and write the preference objects declared above, so init must come after
     * all of their initializers.
     */
    init {
        // Ensure that at some point we have a Unique ID
        if (!uniqueIdentifier.isSet()) {
            // Fetching the installation ID is asynchronous, so the identifier may be stored and
            // reported some time after the constructor returns.
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task: Task<String> ->
                if (task.isSuccessful) {
                    uniqueIdentifier.value = task.result
                } else {
                    // If the fetch fails, a random UUID string is stored instead, so an identifier
                    // still gets set.
                    uniqueIdentifier.value = UUID.randomUUID().toString()
                }
                // Reports whichever value was just stored as the Crashlytics user ID.
                FirebaseCrashlytics.getInstance().setUserId(uniqueIdentifier.value)
            }
        } else {
            // An identifier already exists, so it is reported at once with no fetch.
            FirebaseCrashlytics.getInstance().setUserId(uniqueIdentifier.value)
        }


        // Gather details about the app version used last
        if (firstTimeAppLaunched.value == null) {
            // If firstTimeAppLaunched is not set, we assume that this is the very first time that the app is launched
            // within this app installation
            firstTimeAppLaunched.value = Date()
            // Written together with firstTimeAppLaunched so that both dates mark the same fresh
            // installation.
            mediaCollectionCreationDate.value = Date()
            configurations.isFirstTimeUsingApp = true
            // The version block below sets this flag too, whenever the current code exceeds the
            // stored one.
            configurations.isFirstTimeUsingThisAppVersion = true
        }
        // A null code skips version tracking entirely.
        val appVersionCode: Int? = configurations.getAppVersionCode(context)
        // A missing stored version counts as 0. For example, a stored 41 and a current 42 move
        // previous to 41 and most recent to 42. A stored 42, or a higher stored 43 after a
        // downgrade, changes nothing.
        if (appVersionCode != null && (mostRecentAppVersionUsed.value ?: 0) < appVersionCode) {
            // Must run before the next line, which overwrites the value being copied here.
            previousAppVersionUsed.value = mostRecentAppVersionUsed.value
            mostRecentAppVersionUsed.value = appVersionCode
            configurations.isFirstTimeUsingThisAppVersion = true
        }
    }
}
