package app.texture2

import android.net.Uri

abstract class TXDTexture(
    val path: Uri,
    private val totalSize: Long,
    private val sectionOffset: Int,
    private val sectionSize: Int,
    private val sectionVersion: Int,
    private val structOffset: Int,
    private val textureName: String,
    private val alphaName: String,
    val width: Int,
    val height: Int,
    val paletteOffset: Int,
    var mipmaps: List<MipmapLevel>
)
{
    abstract val paletteSize: Int
    abstract val format: TextureFormat

    private val initialFormat: TextureFormat = TextureFormat.UNKNOWN

    companion object

    // Picks the shorter of the texture and alpha names when one of them matches the other.
    fun resolveName(): String {
        // A format without alpha always yields textureName.
        if (!format.hasAlpha() || alphaName.isBlank()) return textureName

        // This branch is checked first, so alphaName wins when both branches would match at equal
        // length.
        if (textureName.startsWith(alphaName, false) && alphaName.length <= textureName.length) {
            return alphaName
        } else if (alphaName.startsWith(textureName, false) && textureName.length <= alphaName.length) {
        return  textureName
        }
        return textureName
    }

    /**
     * Equality uses only path, totalSize and sectionOffset, so textures that differ just in dimensions,
     * names or mipmaps compare equal. hashCode must hash these same three fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes keeps instances of different subclasses unequal even when
        // these fields match.
        if (javaClass != other?.javaClass) return false

        other as TXDTexture

        if (path != other.path) return false
        if (totalSize != other.totalSize) return false
        return sectionOffset == other.sectionOffset
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + totalSize.hashCode()
        result = 31 * result + sectionOffset
        return result
    }

}
