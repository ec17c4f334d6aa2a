package com.bririlia.demo.feature.camera

import java.nio.ByteBuffer

/**
 * Un pequeño retrato visual y temporal del recuadro.
 *
 * Representa 16 columnas por 12 filas; cada celda es el brillo medio de esa
 * zona. Sirve para comparar cuadros sin guardar imágenes.
 */
class SceneSignature private constructor(
    private val cells: IntArray,
) {
    /** Diferencia media por celda, descontando el brillo global; 0 es idéntica. */
    fun difference(other: SceneSignature): Double {
        val own = cells.average()
        val otherAverage = other.cells.average()
        var total = 0.0
        for (index in cells.indices) {
            // Subtracting each mean cancels a uniform brightness shift, so every cell brighter by
            // 20 still gives 0. Both signatures hold COLUMNS * ROWS cells, so the indices line up.
            total += kotlin.math.abs((cells[index] - own) - (other.cells[index] - otherAverage))
        }
        return total / cells.size
    }

    /**
     * Proporción de zonas realmente diferentes, descontando una diferencia de
     * claridad global.
     */
    fun changedShare(other: SceneSignature, cellThreshold: Int = LOCAL_CELL_THRESHOLD): Double {
        val own = cells.average()
        val otherAverage = other.cells.average()
        val changed = cells.indices.count { index ->
            kotlin.math.abs((cells[index] - own) - (other.cells[index] - otherAverage)) >= cellThreshold
        }
        return changed.toDouble() / cells.size
    }

    companion object {
        const val COLUMNS: Int = 16
        const val ROWS: Int = 12
        private const val SAMPLES: Int = 4

        /**
         * Construye el retrato directamente desde el plano de luminancia YUV.
         * Toma varios puntos deterministas por celda; su costo no depende de la
         * resolución de la imagen original.
         */
        fun fromLuma(
            plane: ByteBuffer,
            width: Int,
            height: Int,
            rowStride: Int,
            pixelStride: Int,
        ): SceneSignature {
            val values = IntArray(COLUMNS * ROWS)
            for (row in 0 until ROWS) {
                // Integer division spreads any remainder across bands; a height of 480 gives
                // 40-pixel rows.
                val top = row * height / ROWS
                val bottom = ((row + 1) * height / ROWS)
                for (column in 0 until COLUMNS) {
                    val left = column * width / COLUMNS
                    val right = (column + 1) * width / COLUMNS
                    var sum = 0
                    var count = 0
                    for (sampleY in 0 until SAMPLES) {
                        // Samples sit at the centres of equal sub-bands: in a 40-pixel cell, at
                        // offsets 5, 15, 25 and 35.
                        val y = top + (bottom - top) * (sampleY * 2 + 1) / (SAMPLES * 2)
                        for (sampleX in 0 until SAMPLES) {
                            val x = left + (right - left) * (sampleX * 2 + 1) / (SAMPLES * 2)
                            val index = y * rowStride + x * pixelStride
                            // Positions past the buffer limit are skipped; a cell with no valid
                            // sample gets 0.
                            if (index in 0 until plane.limit()) {
                                // Masking turns the signed byte into 0–255.
                                sum += plane.get(index).toInt() and 0xff
                                count++
                            }
                        }
                    }
                    values[row * COLUMNS + column] = if (count > 0) sum / count else 0
                }
            }
            return SceneSignature(values)
        }

        /**
         * Diferencia espacial mínima para considerar que una celda mostró otro
         * objeto.
         */
        const val LOCAL_CELL_THRESHOLD: Int = 28

        fun of(cells: IntArray): SceneSignature {
            require(cells.size == COLUMNS * ROWS) { "A signature has ${COLUMNS * ROWS} cells" }
            // Copying keeps later writes to the caller's array from altering the signature.
            return SceneSignature(cells.copyOf())
        }
    }
}
