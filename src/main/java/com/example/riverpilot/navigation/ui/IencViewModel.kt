package com.example.riverpilot.navigation.ui

import android.util.Log
import com.example.riverpilot.navigation.data.IencRegion
import com.example.riverpilot.navigation.data.IencRepository
import com.example.riverpilot.navigation.data.IencSector
import com.example.riverpilot.navigation.data.LayerBundleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox
import kotlin.math.floor

/**
 * Zoom prag ispod kojeg se IENC sektori ne fetchuju.
 */
private const val MIN_ZOOM_FOR_IENC = 10.0

/**
 * Upravlja IENC stanjem: lista regiona i statični sektori za trenutni viewport.
 *
 * Sektori se dohvataju ako seku viewport, a zadržavaju se dok su unutar
 * viewport-a proširenog za jednu lat_lon ćeliju.
 */
class IencViewModel(
    private val scope: CoroutineScope,
    private val repo: IencRepository,
    private val bundleRepo: LayerBundleRepository,
) {
    private val _enabled = MutableStateFlow(false)
    val enabled = _enabled.asStateFlow()

    private val _regions = MutableStateFlow<List<IencRegion>>(emptyList())
    val regions = _regions.asStateFlow()

    // Statični sektori koji su trenutno učitani.
    private val _loadedSectors = MutableStateFlow<List<IencSector>>(emptyList())
    val loadedSectors = _loadedSectors.asStateFlow()

    /**
     * Kod države koji se prosleđuje pri dohvatanju sektora.
     */
    @Volatile var country: String = "RS"

    // Poslednji viewport i zoom — čuvaju se za lazy region fetch pri uključenju IENC-a.
    private var lastBbox: BoundingBox? = null
    private var lastZoom: Double = 0.0

    // Ključevi sektora koji su trenutno u-toku fetch-a (sprečava double-fetch pri brzim panovanjima).
    private val inFlight = mutableSetOf<String>()

    /**
     * Uključuje/isključuje IENC prikaz.
     * Pri uključivanju, ako lista regiona još nije učitana, fetch-uje je i dohvata sektore
     * za poslednji viewport.
     */
    fun toggleEnabled() {
        _enabled.value = !_enabled.value
        // Regions are fetched only once, on the first enable with an empty list. A fetch that
        // returns empty is retried on the next enable.
        if (_enabled.value && _regions.value.isEmpty()) {
            scope.launch {
                _regions.value = repo.fetchRegions()
                val bbox = lastBbox
                // The stored viewport is used, so sectors load without waiting for a new pan.
                // Below the zoom threshold, fetchForBbox returns without doing anything.
                if (bbox != null) fetchForBbox(bbox, lastZoom, _regions.value)
            }
        }
    }

    /**
     * Pamti viewport i zoom i fetchuje statične bundle-ove za sektore koji seku viewport.
     */
    fun onBboxChanged(bbox: BoundingBox, zoom: Double) {
        lastBbox = bbox
        lastZoom = zoom
        if (!_enabled.value || zoom < MIN_ZOOM_FOR_IENC) return
        val regions = _regions.value
        if (regions.isEmpty()) return   // region lista još nije fetchovana
        fetchForBbox(bbox, zoom, regions)
    }

    private fun fetchForBbox(bbox: BoundingBox, zoom: Double, regions: List<IencRegion>) {
        // This repeats the threshold check because toggleEnabled calls in with the stored zoom and
        // does not check it.
        if (zoom < MIN_ZOOM_FOR_IENC) return

        // Dohvati samo sektore koji seku viewport
        val neededSectorKeys = sectorsForBbox(bbox)

        // Eviction: ukloni iz keša sektore koji su van viewport-a proširenog za jednu ćeliju.
        val evictionZone = sectorsForBbox(bbox, margin = 1).toSet()
        // Eviction compares only the sectorKey, not the region. A sector from any region stays
        // while its cell lies inside the one-cell margin around the viewport.
        val kept = _loadedSectors.value.filter { it.sectorKey in evictionZone }
        if (kept.size != _loadedSectors.value.size) {
            Log.d("RiverPilotNetwork", "IENC eviction: ${_loadedSectors.value.size} → ${kept.size} sektora")
            _loadedSectors.value = kept
        }

        // The dedup key is region plus sectorKey, because the same lat_lon cell can belong to
        // several regions and each is fetched separately.
        val alreadyLoaded = _loadedSectors.value.mapTo(mutableSetOf()) { "${it.region}_${it.sectorKey}" }

        for (region in regions) {
            for (sectorKey in neededSectorKeys) {
                if (sectorKey !in region.sectors) continue
                val key = "${region.region}_$sectorKey"
                if (key in alreadyLoaded || key in inFlight) continue

                inFlight.add(key)
                scope.launch {
                    val sectors = bundleRepo.fetchStaticSectors(
                        region = region.region,
                        sectorKey = sectorKey,
                        country = country,
                        chartDate = region.chartDate,
                    )
                    // The key is cleared before the result is checked. An empty bundle is
                    // therefore not cached and will be requested again on the next viewport
                    // change.
                    inFlight.remove(key)
                    if (sectors.isNotEmpty()) {
                        // Replaces any entries already stored under this key instead of appending
                        // duplicates, then adds the new ones. It reads the current value at
                        // completion, so results that finish in any order each merge into the
                        // latest list.
                        _loadedSectors.value = _loadedSectors.value.filter { s -> "${s.region}_${s.sectorKey}" != key } + sectors
                    } else {
                        Log.w("RiverPilotNetwork", "IENC bundle prazan: $key")
                    }
                }
            }
        }
    }

    /**
     * Grubo mapira BBox na lat_lon sektor ključeve koji ga potencijalno seku.
     *
     * @param margin broj dodatnih lat_lon ćelija oko BBox-a (0 = samo BBox).
     */
    private fun sectorsForBbox(bbox: BoundingBox, margin: Int = 0): List<String> {
        val result = mutableListOf<String>()
        // floor, not truncation, keeps negative coordinates in the right cell. For example,
        // latSouth -0.5 gives -1, while toInt alone would give 0. A bbox from lat 44.2 to 45.1 and
        // lon 20.3 to 20.9 yields sect_44_20 and sect_45_20; with margin 1 it spans lat 43..46 and
        // lon 19..21, which is 12 keys.
        for (lat in (floor(bbox.latSouth).toInt() - margin)..(floor(bbox.latNorth).toInt() + margin)) {
            for (lon in (floor(bbox.lonWest).toInt() - margin)..(floor(bbox.lonEast).toInt() + margin)) {
                result.add("sect_${lat}_${lon}")
            }
        }
        return result
    }
}
