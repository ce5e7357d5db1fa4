package app.measurement

import android.adservices.measurement.WebSourceParams
import android.adservices.measurement.WebTriggerParams
import android.net.Uri
import android.view.InputEvent
import java.time.Instant
import android.adservices.measurement.DeletionRequest as PlatformDeletionRequest

/** What the platform's SourceRegistrationRequest takes. */
data class SourceRegistration(
    val registrationUris: List<Uri>,
    val inputEvent: InputEvent? = null,
)

/** What the platform's WebSourceRegistrationRequest takes. */
data class WebSourceRegistration(
    val sourceParams: List<WebSourceParams>,
    val topOriginUri: Uri,
    val inputEvent: InputEvent? = null,
    val appDestination: Uri? = null,
    val webDestination: Uri? = null,
    val verifiedDestination: Uri? = null,
)

/** What the platform's WebTriggerRegistrationRequest takes. */
data class WebTriggerRegistration(
    val triggerParams: List<WebTriggerParams>,
    val destination: Uri,
)

/** What the platform's DeletionRequest takes; by default it deletes everything. */
data class DeletionRequest(
    val deletionMode: Int = PlatformDeletionRequest.DELETION_MODE_ALL,
    val matchBehavior: Int = PlatformDeletionRequest.MATCH_BEHAVIOR_DELETE,
    val start: Instant = Instant.MIN,
    val end: Instant = Instant.MAX,
    val originUris: List<Uri> = emptyList(),
    val domainUris: List<Uri> = emptyList(),
)
