/*
 * Carries one ad's creative data and its source protobuf response so it can be handed between
 * Android components as a Parcelable. writeToParcel flattens the fields in a fixed order, and
 * AdCreator, exposed as the static CREATOR, reads them back in that same order. Enums travel as
 * their names, and the protobuf objects travel as Serializable values.
 */
package app.ads

import android.os.Parcel
import android.os.Parcelable
import protocol.Api
import protocol.Dimensions

class Ad(
    private val id: String,
    val bundle: String,
    val markupCase: Api.AdResponse.MarkupCase,
    val html: String,
    val vast: Api.Vast,
    val unifiedHTML: String,
    private val native: Api.Native,
    val creativeType: Api.CreativeType,
    private val logicalSize: Dimensions.LogicalSize,
    val impressionURL: String,
    val skipDelaySeconds: Double,
    val placement: Api.AdResponse.Placement?,
    val adResponse: Api.AdResponse,
    val timestamp: Long
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes 14 values in a fixed order. Any change in their count, type or order must be mirrored
     * in createFromParcel, because a parcel carries no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(bundle)
        parcel.writeString(markupCase.name)
        parcel.writeString(html)
        parcel.writeSerializable(vast)
        parcel.writeString(unifiedHTML)
        parcel.writeSerializable(native)
        parcel.writeString(creativeType.name)
        parcel.writeString(logicalSize.name)
        parcel.writeString(impressionURL)
        parcel.writeDouble(skipDelaySeconds)
        parcel.writeSerializable(placement)
        parcel.writeSerializable(adResponse)
        parcel.writeLong(timestamp)
    }

    class AdCreator : Parcelable.Creator<Ad> {
        override fun createFromParcel(parcel: Parcel): Ad {
            // Each readString is asserted non-null. valueOf throws IllegalArgumentException if a
            // written enum name no longer exists, and placement is the only value that may come
            // back null.
            return Ad(
                id = parcel.readString()!!,
                bundle = parcel.readString()!!,
                markupCase = Api.AdResponse.MarkupCase.valueOf(parcel.readString()!!),
                html = parcel.readString()!!,
                vast = parcel.readSerializable() as Api.Vast,
                unifiedHTML = parcel.readString()!!,
                native = parcel.readSerializable() as Api.Native,
                creativeType = Api.CreativeType.valueOf(parcel.readString()!!),
                logicalSize = Dimensions.LogicalSize.valueOf(parcel.readString()!!),
                impressionURL = parcel.readString()!!,
                skipDelaySeconds = parcel.readDouble(),
                placement = parcel.readSerializable() as Api.AdResponse.Placement?,
                adResponse = parcel.readSerializable() as Api.AdResponse,
                timestamp = parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<Ad?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * machinery looks for the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Ad> = AdCreator()
    }

}
