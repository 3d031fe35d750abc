/*
 * Gives logistics-themed names to palette colours through getters, so each read re-evaluates the
 * underlying palette value. The rest of the file draws the logistics pictograms and animations
 * built on them: parcel routes, stamps, kraft labels, counters, challenge medals, boxes, pallets
 * and barcodes.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.data.Defi
import com.quaneza.expexpress.data.Statistiques
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost

// Alias de couleurs « logistique » tirés de la palette de marque.
object Logistique {
    val kraft: Color
        get() = amber

    val kraftClair: Color
        get() = amberSoft

    val kraftFonce: Color
        get() = c(0xFFB4700A, 0xFFFDB022)
    val marine: Color
        get() = primary

    val marineNuit: Color
        get() = primaryDeep
    val signal: Color
        get() = accent

    /**
     * Unlike its neighbours, this is one fixed colour, not taken from the palette or from c.
     */
    val signalClair: Color
        get() = Color(0xFFFF9A5A)

    val tamponRouge: Color get() = danger
    val bitume: Color
        get() = c(0xFF3B4256, 0xFFAEB6C3)
}

/*
 * Draws a delivery route as a rounded road line with one dot per step. Dots are filled once their
 * step is reached, and a larger package dot slides to the last reached step and bobs until
 * delivery. An Animatable eases toward the computed target fraction whenever it changes, and an
 * infinite transition supplies the bounce offset read inside the Canvas.
 */


/**
 * Le colis avance sur la route selon l'étape atteinte, jusqu'à la livraison (variante à points,
 * sans libellés ; la carte d'étapes [RouteColis] est plus bas).
 */
@Composable
fun RouteColisPoints(
    etapes: List<String>,
    position: Int,
    modifier: Modifier = Modifier,
) {
    // Returning early on an empty list keeps the divisions by n - 1 below from running with no
    // steps.
    if (etapes.isEmpty()) return
    val n = etapes.size
    val livre = position >= n
    // The package sits on the dot of step position - 1, clamped to the road: with 4 steps and
    // position 3 the target is 2 / 3, position 0 gives 0, and any position ≥ n gives 1. A single
    // step puts it at the end, so nothing is divided by zero.
    val cible = when {
        n == 1 -> 1f
        else -> (position - 1).coerceIn(0, n - 1).toFloat() / (n - 1)
    }

    val progression = remember { Animatable(0f) }
    // Keyed on the target, so a new position restarts the animation and the package glides on from
    // where it currently is.
    LaunchedEffect(cible) {
        progression.animateTo(cible, tween(1800, easing = FastOutSlowInEasing))
    }
    val cahot = rememberInfiniteTransition()
    // Once delivered, both bounds are 0 and the bob stops; otherwise it swings between 0 and -3
    // dp, lifting the package.
    val roulis by cahot.animateFloat(
        initialValue = 0f,
        targetValue = if (livre) 0f else -3f,
        animationSpec = infiniteRepeatable(tween(260), RepeatMode.Reverse),
    )
    val couleurRoute = Logistique.bitume
    val couleurPoint = MaterialTheme.colorScheme.primary

    BoxWithConstraints(modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(56.dp)) {
            val y = size.height * 0.6f
            val epaisseur = 9.dp.toPx()
            drawLine(couleurRoute, Offset(0f, y), Offset(size.width, y), epaisseur, StrokeCap.Round)
            // Un point par étape, coloré une fois l'étape atteinte.
            etapes.indices.forEach { index ->
                val x = if (n == 1) size.width else size.width * index / (n - 1)
                // A step counts as reached when its index is below position, so position is the
                // number of reached steps.
                val atteinte = livre || index < position
                drawCircle(if (atteinte) couleurPoint else Color.White, 5.dp.toPx(), Offset(x, y))
            }
            // Le colis sautille tant qu'il n'est pas livré.
            drawCircle(
                couleurPoint,
                8.dp.toPx(),
                Offset(size.width * progression.value, y - 12.dp.toPx() + roulis.dp.toPx()),
            )
        }
    }
}

/*
 * Draws a tilted rubber-stamp badge that animates once when it enters composition. Two Animatables
 * run in parallel, one for scale and one for opacity. Scale is read inside graphicsLayer, and
 * opacity goes into a shared ink colour used by both borders and the text.
 */


// Stamp badge: a double-bordered box holding the upper-cased text, which shrinks
// from a larger scale while its ink fades in.
@Composable
fun Tampon(
    texte: String,
    couleur: Color = Logistique.tamponRouge,
    modifier: Modifier = Modifier,
) {
    val echelle = remember { Animatable(2.6f) }
    val opacite = remember { Animatable(0f) }
    // Each animation has its own Unit-keyed effect, so both start together once. animateTo
    // suspends until it finishes, so one coroutine would run them in turn.
    LaunchedEffect(Unit) {
        opacite.animateTo(0.92f, tween(120))
    }
    LaunchedEffect(Unit) {
        // A damping ratio below 1 makes the scale overshoot past 1 and bounce before it settles.
        echelle.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
    }
    // The final alpha of 0.92 replaces couleur's own alpha rather than multiplying it.
    val encre = couleur.copy(alpha = opacite.value)
    Box(
        modifier = modifier
            .graphicsLayer {
                // Scaling in the layer leaves the measured size unchanged, so at 2.6x the stamp
                // draws over its neighbours.
                scaleX = echelle.value
                scaleY = echelle.value
                rotationZ = -7f
            }
            .border(width = 3.dp, color = encre, shape = RoundedCornerShape(8.dp))
            .padding(3.dp)
            .border(width = 1.dp, color = encre, shape = RoundedCornerShape(5.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = texte.uppercase(),
            color = encre,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp,
            ),
        )
    }
}

/*
 * Provides Compose pieces for a kraft-label look: a card container topped by a tilted tape strip,
 * a number that counts up to a target, and an icon for each Defi value. The two composables are
 * independent; the icon property is an exhaustive `when`, so each new Defi constant needs its own
 * branch.
 */


/** Bloc: surface kraft avec effet adhésif. */
@Composable
fun EtiquetteKraft(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The 8dp top padding lowers the label so the 18dp tape, aligned to the top center,
        // straddles its upper edge. The tape is declared after the Surface, so it is drawn on top.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = MaterialTheme.shapes.small,
            color = Logistique.kraftClair,
            border = BorderStroke(1.dp, Logistique.kraft)
        ) {
            // Sous le ruban : bande pointillée, puis le contenu de l'appelant.
            Column {
                Canvas(Modifier
                    .fillMaxWidth()
                    .height(10.dp)) {
                    // The dark kraft tone at half opacity, stroked 1.5dp thick.
                    val couleur = Logistique.kraftFonce.copy(alpha = 0.5f)
                    // The rule sits on the canvas's bottom edge with a 12dp inset on each side. On a
                    // 360dp-wide canvas it runs from 12dp to 348dp, dashed 4dp on and 4dp off.
                    val ep = 1.5.dp.toPx()
                    // Bordure pointillée
                    drawLine(
                        color = couleur,
                        start = Offset(12.dp.toPx(), size.height),
                        end = Offset(size.width - 12.dp.toPx(), size.height),
                        strokeWidth = ep,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
                    )
                }
                // Caller content goes below the strip, padded 16dp, with 6dp between children and aligned
                // to the start edge.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                    content = content
                )
            }
        }
        // Bande adhésive légèrement inclinée au-dessus de l'étiquette
        Box(
            modifier = Modifier.align(Alignment.TopCenter).width(72.dp).height(18.dp).rotate(-2f)
                .background(Color.White.copy(alpha = 0.75f), RoundedCornerShape(2.dp))
        )
    }
}

/** Compteur qui défile jusqu'à la valeur cible (animation d'arrivée). */
@Composable
fun CompteurAnime(
    valeur: Int,
    style: TextStyle,
    couleur: Color = Color.Unspecified,
    suffixe: String = ""
) {
    // `remember` keeps the same Animatable across recompositions, and its start at 0 makes the
    // first display count up from zero.
    val anim = remember { Animatable(0f) }
    // The effect is keyed on `valeur`, so a new target cancels the running animation and restarts
    // from the current value. For example, a change from 40 to 100 mid-run animates from wherever
    // it is to 100 over 900 ms.
    LaunchedEffect(valeur) { anim.animateTo(valeur.toFloat(), tween(900, easing = FastOutSlowInEasing)) }
    // Each frame rounds the float, so 41.6 displays as "42" followed by the suffix.
    Text(text = "${anim.value.roundToInt()}$suffixe", color = couleur, maxLines = 1, style = style)
}

val Defi.icone: ImageVector
    get() = when (this) {
        Defi.PREMIER_DEPART -> AppIcons.drapeau
        Defi.HABITUE -> AppIcons.`package`
        Defi.CENTURION -> AppIcons.trophee
        Defi.SUR_LA_LANCEE -> AppIcons.flamme
        Defi.JOUR_DE_RUSH -> AppIcons.eclair
        Defi.CLIENT_FIDELE -> AppIcons.coeur
        Defi.PASSE_FRONTIERE -> AppIcons.globe
        Defi.POIDS_LOURD -> AppIcons.haltere
    }

/*
 * Draws a challenge medal: a circle of taille dp above a title and a caption, in a column taille +
 * 36 dp wide. The single stats.obtenu(defi) check picks the look. When it is true, a gradient disc
 * with a white icon appears and the caption is the challenge description. Otherwise a progress
 * ring surrounds a faded disc with a lock badge, and the caption shows the count reached against
 * the goal.
 */


/**
 * With the default taille of 56, the circle is 56 dp and the column is 92 dp wide, leaving 18 dp
 * on each side for the wrapped title.
 */
@Composable
fun MedailleDefi(defi: Defi, stats: Statistiques, modifier: Modifier = Modifier, taille: Int = 56) {
    // This one boolean drives three choices: which medal is drawn, the title colour and the
    // caption text.
    val obtenu = stats.obtenu(defi)
    Column(
        modifier = modifier.width((taille + 36).dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Box centres its children and draws later ones on top of earlier ones, so the layers
        // stack as ring, disc, then badge.
        Box(
            modifier = Modifier.size(taille.dp),
            contentAlignment = Alignment.Center,
        ) {
            // In the unfinished branch, the ring's progress is passed as a lambda, so
            // stats.progression is read when the ring is drawn rather than when it is composed.
            if (obtenu) {
                // Accompli : médaille pleine
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(Logistique.signalClair, Logistique.signal)
                            )
                        )
                        .border(3.dp, Logistique.kraftClair, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon scales with the medal at half its size: 28 dp for taille 56.
                    Icon(
                        defi.icone, contentDescription = null,
                        modifier = Modifier.size((taille * 0.5f).dp), tint = Color.White,
                    )
                }
            } else {
                // En cours : anneau de progression + médaille estompée + cadenas
                CircularProgressIndicator(
                    progress = { stats.progression(defi) },
                    modifier = Modifier.fillMaxSize(),
                    color = Logistique.kraftFonce,
                    strokeWidth = 4.dp,
                    trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    strokeCap = StrokeCap.Round,
                )
                // The inner disc is 12 dp smaller than the ring, so for 56 it is 44 dp, leaving 6
                // dp on each side where the 4 dp progress stroke stays visible.
                Box(
                    modifier = Modifier
                        .size((taille - 12).dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        defi.icone, contentDescription = null,
                        modifier = Modifier.size((taille * 0.4f).dp),
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
                // The lock badge keeps a fixed 20 dp whatever taille is, and it is pinned to the
                // bottom-right corner over the ring.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        AppIcons.cadenas, contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        }
        // The title wraps to two lines at most and ends in an ellipsis, and it is dimmed while the
        // challenge is not yet obtained.
        Text(
            defi.titre,
            style = MaterialTheme.typography.labelMedium,
            color = if (obtenu) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The shown value is capped at the goal, so a valeur of 12 with an objectif of 10 reads
        // "10 / 10". This caption sets no overflow, so text past two lines is clipped with no
        // ellipsis.
        Text(
            if (obtenu) defi.description
            else "${stats.valeur(defi).coerceAtMost(defi.objectif)} / ${defi.objectif}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/*
 * Draws a one-row route indicator: a start icon on the left, a small box sliding across the middle
 * space, and a destination icon on the right. The box's horizontal position springs toward the
 * clamped progression and bobs up and down until progression reaches 1, when the destination icon
 * switches to the success tint.
 */


/** Mini-tracé animé origine → destination (progression 0f..1f). */
@Composable
fun MiniRoute(
    progression: Float,
    modifier: Modifier = Modifier,
    arrivee: ImageVector = AppIcons.accueil,
) {
    // Remembered so the position survives recomposition and each new target animates from the
    // box's current spot.
    val avance = remember { Animatable(0f) }
    // Keyed on progression, so a new value cancels the running animation and restarts it toward
    // the new target.
    LaunchedEffect(progression) {
        // Clamping keeps the box within the track; for example, 1.4 animates to 1 and -0.2 to 0.
        avance.animateTo(progression.coerceIn(0f, 1f), spring(dampingRatio = 0.7f, stiffness = 200f))
    }
    // Tested on the raw value, so anything at or above 1 counts as arrived.
    val arrive = progression >= 1f
    // Cahots de la caisse en course
    val cahots = rememberInfiniteTransition()
    // Once arrived, the target equals the initial 0 and the bob stops; otherwise it swings between
    // 0 and -2 dp, 240 ms each way.
    val saut by cahots.animateFloat(
        initialValue = 0f, targetValue = if (arrive) 0f else -2f,
        animationSpec = infiniteRepeatable(tween(240), RepeatMode.Reverse),
    )
    val signal = MaterialTheme.colorScheme.primary
    Row(modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Bottom) {
        Icon(AppIcons.entrepot, null, modifier = Modifier.size(22.dp), tint = Logistique.kraftFonce)
        BoxWithConstraints(Modifier.weight(1f)) {
            val largeur = maxWidth
            // The travel span is the width minus 10 dp; for example, at 200 dp wide and 0.5, x is
            // 95 dp.
            val x = (largeur - 10.dp) * avance.value
            Box(
                Modifier
                    .offset(x = x, y = -10.dp + saut.dp)
                    .size(width = 20.dp, height = 10.dp)
                    .clip(Forme.mini),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Box(Modifier.fillMaxSize().clip(Forme.mini).background(signal.copy(alpha = 0.35f)))
                Icon(AppIcons.Livraison, null, Modifier.size(10.dp), tint = signal)
            }
        }
        // Switches as soon as progression reaches 1, even while the box is still springing toward
        // the end.
        val teinteArrivee = if (arrive) Etat.succes else MaterialTheme.colorScheme.outline
        Icon(arrivee, null, modifier = Modifier.size(22.dp), tint = teinteArrivee)
    }
}

/*
 * Composables that draw logistics pictograms: a single box, a flowing pile of pallets and boxes,
 * and a barcode derived from a string. Each one sets up a layout or canvas and passes the actual
 * drawing to a separate draw function.
 */


/** Un carton ; [palette] l'élargit à 1,3× sa hauteur. */
@Composable
fun Carton(palette: Boolean, taille: Dp = 28.dp, modifier: Modifier = Modifier) {
    // Only the width grows for a pallet; the height stays at taille, so 28.dp gives a 36.4.dp by
    // 28.dp canvas.
    val largeur = if (palette) taille * 1.3f else taille
    Canvas(
        modifier.size(largeur, taille),
    ) { drawCarton(palette, this) }
}

/**
 * Pile de palettes et de colis disposés en grille qui s'étend à la place disponible.
 */
@Composable
fun PileColis(colis: Int, palettes: Int, modifier: Modifier = Modifier, max: Int = 18) {
    // Palettes d'abord, puis colis.
    val unites = List(palettes) { true } + List(colis) { false }
    // The flags list puts pallets first, so palettes = 2 and colis = 3 gives [true, true, false,
    // false, false]. FlowRow wraps items onto new rows and aligns them to the bottom, so items of
    // different heights share a baseline.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.Bottom,
    ) { pileColisContent(unites, max, this) }
}

/** Code-barres dessiné d'après [graine]. */
@Composable
fun CodeBarres(graine: String, modifier: Modifier = Modifier, couleur: Color = MaterialTheme.colorScheme.onSurface) {
    // This Canvas has no size of its own, so the caller's modifier must give it one.
    Canvas(modifier) { drawBarres(graine, couleur) }
}

/*
 * Provides two pieces of parcel-route UI: a small bordered stamp label and a draw routine for a
 * progress track. TamponMini wraps the uppercased text in a Box whose graphics layer is set by
 * applyTamponRotation. routeColisDraw paints into a caller's DrawScope: a full background bar, a fill
 * scaled by avance, then a white dashed centre line on top. The two saut helpers only read a Float
 * State's current value.
 */


// Petit tampon : libellé en majuscules encadré d'une bordure arrondie.
@Composable
fun TamponMini(texte: String, couleur: Color, modifier: Modifier = Modifier) {
    // The graphics layer comes first, so its transform applies to the border and the padded text
    // as one unit; padding after border keeps the inset inside the outline.
    Box(
        modifier
            .graphicsLayer { applyTamponRotation() }
            .border(1.5.dp, couleur, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    ) {
        // Locale.ROOT makes the uppercasing the same on every device locale.
        Text(
            texte.uppercase(Locale.ROOT), color = couleur,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Black, fontSize = 10.sp, letterSpacing = 1.2.sp
            )
        )
    }
}

private fun routeColisSaut(saut: State<Float>): Float = saut.value
private fun miniRouteSaut(saut: State<Float>): Float = saut.value

/** Route du colis : tracé de fond, signal qui progresse selon avance, ligne pointillée claire. */
private fun routeColisDraw(
    demiColonne: Dp,
    route: Color,
    signal: Color,
    avance: Animatable<Float, AnimationVector1D>,
    canvas: DrawScope
) {
    // The track starts half a column in from the left, and fin mirrors this from the right: width
    // 400px with debut 24px gives 24 to 376.
    val debut = canvas.run { demiColonne.toPx() }
    val fin = canvas.size.width - debut
    // The bar thickness is the canvas height, and radius h/2 makes fully round caps. Both rects
    // start h before debut, so at avance 0.5 with h 8 the fill spans 16 to 208. At avance 1 it
    // covers the background exactly. The dashes (8dp on, 6dp off) run only from debut to fin.
    val h = canvas.size.height
    // Tracé de fond, débordant de h de chaque côté pour les bouts arrondis
    canvas.drawRoundRect(
        color = route, topLeft = Offset(debut - h, 0f),
        size = Size(fin - debut + 2 * h, h), cornerRadius = CornerRadius(h / 2)
    )
    // Signal progressif
    canvas.drawRoundRect(
        color = signal, topLeft = Offset(debut - h, 0f),
        size = Size((fin - debut) * avance.value + 2 * h, h), cornerRadius = CornerRadius(h / 2)
    )
    // Lignes de dash claires en superposition
    canvas.drawLine(
        Color.White.copy(alpha = 0.8f), Offset(debut, h / 2), Offset(fin, h / 2),
        canvas.run { 2.dp.toPx() }, cap = StrokeCap.Round,
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(canvas.run { 8.dp.toPx() }, canvas.run { 6.dp.toPx() })
        )
    )
}

/*
 * Draws a parcel's delivery route as a road line with a truck above it and a row of step markers
 * below it. One animated fraction drives both the truck's horizontal offset and the length of the
 * coloured progress stroke, so the two stay aligned. That fraction restarts whenever position
 * changes. A separate infinite transition makes the truck bob. The road runs from the centre of
 * the first step column to the centre of the last, because the step row splits the width into
 * equal weighted columns. Steps up to position take the signal colour, and a delivered parcel
 * turns the truck and the last step to the success colour.
 */


// ---------------------------------------------------------------------------------------------
// Route du colis — carte d'étapes
// ---------------------------------------------------------------------------------------------
/**
 * Carte d'étapes du colis : [position] est le nombre d'étapes atteintes ; [livre] vaut par défaut
 * « toutes les étapes atteintes ».
 */
@Composable
fun RouteColis(
    etapes: List<String>,
    position: Int,
    modifier: Modifier = Modifier,
    signal: Color = Logistique.signal,
    livre: Boolean = position >= etapes.size,
) {
    // Sans étape, rien à dessiner (et pas de division par zéro plus bas).
    if (etapes.isEmpty()) return
    val n = etapes.size
    // Le camion s'arrête sur la dernière étape atteinte, comme le colis de RouteColisPoints :
    // 4 étapes et position 3 donnent 2 / 3 ; livré, il va au bout.
    val cible = when {
        livre || n == 1 -> 1f
        else -> (position - 1).coerceIn(0, n - 1).toFloat() / (n - 1)
    }
    // Keyed on position, so a new position restarts the fraction at 0. LaunchedEffect then
    // animates it to the target over 1400 ms, so each change replays the run from the first step
    // to the current one.
    val avance = remember(position) { Animatable(0f) }
    LaunchedEffect(position, cible) { avance.animateTo(cible, tween(1400, easing = FastOutSlowInEasing)) }
    // Oscillates between 0 and -4, reversing every 560 ms, and is used as a dp y offset that lifts
    // the truck by up to 4 dp.
    val saut by rememberInfiniteTransition(label = "saut").animateFloat(
        0f, -4f, infiniteRepeatable(tween(560, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "ty",
    )
    val route = MaterialTheme.colorScheme.surfaceContainerHigh

    BoxWithConstraints(modifier) {
        // This is half of one step column. With maxWidth 300 dp and 3 steps it is 50 dp, so the
        // road runs from 50 to 250 dp, the centres of the first and last markers, and longueur is
        // 200 dp.
        val demiColonne = maxWidth / (2 * n)
        val longueur = maxWidth - demiColonne * 2
        Column {
            // Le camion qui roule au-dessus de la route.
            Box(Modifier.fillMaxWidth().height(34.dp)) {
                // Subtracting 16 dp, half the 32 dp icon, centres the truck on the current
                // progress point of the road.
                Icon(AppIcons.camion, null, tint = if (livre) Etat.succes else Logistique.marine,
                    modifier = Modifier.size(32.dp)
                        .offset(x = demiColonne + longueur * avance.value - 16.dp,
                            y = saut.dp + 2.dp))
            }
            // Tracé de la route et de la progression du colis.
            Canvas(Modifier.fillMaxWidth().height(16.dp)) {
                val y = size.height / 2f
                val debut = demiColonne.toPx()
                val fin = size.width - debut
                drawLine(route, Offset(debut, y), Offset(fin, y),
                    strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
                // Drawn after the background line so the progress stroke sits on top, using the
                // same start and end as the truck's span.
                drawLine(signal, Offset(debut, y),
                    Offset(debut + (fin - debut) * avance.value, y),
                    strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
            }
            Spacer(Modifier.height(8.dp))
            Row {
                etapes.forEachIndexed { i, label ->
                    val atteint = i + 1 <= position
                    // n - 1 is tested before 0, so a list with a single step shows the home icon
                    // rather than the package icon.
                    val icone = when (i) {
                        n - 1 -> AppIcons.accueil
                        0 -> AppIcons.`package`
                        else -> AppIcons.entrepot
                    }
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(36.dp).clip(CircleShape).background(
                            if (atteint) (if (livre && i == n - 1) Etat.succes else signal)
                            else MaterialTheme.colorScheme.surfaceContainerHigh
                        ), contentAlignment = Alignment.Center) {
                            // When delivered, the last step shows the check icon even if position
                            // has not reached it; only its background and tint depend on atteint.
                            Icon(if (livre && i == n - 1) AppIcons.cercleCoche else icone, null,
                                tint = if (atteint) Color.White else MaterialTheme.colorScheme.outline,
                                modifier = Modifier.size(20.dp))
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(label, style = MaterialTheme.typography.labelMedium,
                            color = if (atteint) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                            textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/*
 * A graphics-layer helper that scales a stamp from an animation value and tilts it.
 */


// Tampon incliné, mis à l'échelle par l'animation
private fun GraphicsLayerScope.tamponScale(echelle: Animatable<Float, *>) {
    // Both axes read the same animated value, so the stamp keeps its proportions; at 0.5 it draws
    // at half size.
    scaleX = echelle.value
    scaleY = echelle.value
    // The tilt stays at -9 degrees whatever the animation does.
    rotationZ = -9f
}


/*
 * Draws a small road progress indicator: a truck icon sits above a rounded 8dp bar. The same
 * `avance` value moves the truck sideways and sets the width of the `signal`-coloured fill, so
 * both stay in step as the animation runs. `saut` moves the truck vertically, and `arrive`
 * switches its tint.
 */


// Contenu de la mini-route : le camion au-dessus d'une route en pointillés.
@Composable
private fun BoxWithConstraintsScope.MiniRouteContenu(
    arrive: Boolean,
    avance: Animatable<Float, AnimationVector1D>,
    signal: Color,
    saut: State<Float>,
) {
    val camion = 26.dp
    // Travel range excludes the truck's own width, so at avance 1 its right edge meets the box
    // edge; with maxWidth 300dp, course is 274dp and avance 0.5 places the truck at 137dp.
    val course = maxWidth - camion

    // The offset modifier moves the icon without changing its layout size, so a jump from saut
    // never pushes the road down.
    Column {
        // Le camion avance avec la route.
        Icon(
            imageVector = AppIcons.camion,
            contentDescription = null,
            modifier = Modifier
                .size(camion)
                .offset(x = course * avance.value, y = saut.value.dp),
            tint = if (arrive) Etat.succes else Logistique.marine,
        )

        // The fill grows from the left edge; a 300px-wide canvas at avance 0.25 fills 75px.
        Canvas(Modifier.fillMaxWidth().height(8.dp)) {
            // A corner radius of half the height gives pill-shaped ends; the dashed line starts
            // and stops one height in from each end, clear of the rounded caps.
            val r = size.height / 2
            // Bitume.
            drawRoundRect(
                color = Logistique.bitume,
                size = size,
                cornerRadius = CornerRadius(r, r),
            )
            // Progression gagnée, en signal.
            drawRoundRect(
                color = signal,
                size = Size(size.width * avance.value, size.height),
                cornerRadius = CornerRadius(r, r),
            )
            // Balisage discontinu de la route.
            drawLine(
                color = Color.White.copy(alpha = 0.75f),
                start = Offset(size.height, size.height / 2),
                end = Offset(size.width - size.height, size.height / 2),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
            )
        }
    }
}

/*
 * Draws parcel icons on a Compose canvas and lays them out as a wrapping, animated pile. Carton
 * paints one kraft box, optionally raised on a wooden pallet, scaled entirely from the canvas
 * size. PileColis draws up to max of them, each Boolean choosing the pallet variant, and condenses
 * the remainder into a "+n" label.
 */


/** Un colis : carton brun, "normal" ou sur palette (dessin du [Carton] dans son canevas). */
private fun drawCarton(palette: Boolean, canvas: DrawScope) {
    canvas.run {
        val w = size.width
        val h = size.height
        // With a pallet, the bottom 22% of the height goes to the base, so a 100px canvas gives
        // socle 22px and cartonH 78px.
        val socle = if (palette) h * 0.22f else 0f
        val cartonH = h - socle
        // Carton
        drawRoundRect(
            color = Logistique.kraft,
            topLeft = Offset(if (palette) w * 0.06f else 0f, 0f),
            size = Size(w - 2 * if (palette) w * 0.06f else 0f, cartonH),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
        // The same rectangle is stroked after the fill so the darker edge stays visible on top;
        // with a pallet the box is inset 6% per side, e.g. 88px wide starting at x 6 on a 100px
        // canvas.
        drawRoundRect(
            color = Logistique.kraftFonce,
            topLeft = Offset(if (palette) w * 0.06f else 0f, 0f),
            size = Size(w - 2 * if (palette) w * 0.06f else 0f, cartonH),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(width = 1.dp.toPx()),
        )
        // Rabat + scotch
        drawLine(
            color = Logistique.kraftFonce.copy(alpha = 0.6f),
            start = Offset(if (palette) w * 0.06f else 0f, cartonH * 0.28f),
            end = Offset(w - if (palette) w * 0.06f else 0f, cartonH * 0.28f),
            strokeWidth = 1.dp.toPx(),
        )
        // The translucent tape strip is centred, 14% of the width, and reaches down to the flap
        // line at 28% of the box height.
        drawRect(
            color = Color.White.copy(alpha = 0.55f),
            topLeft = Offset(w / 2 - w * 0.07f, 0f),
            size = Size(w * 0.14f, cartonH * 0.28f),
        )
        if (palette) {
            // Palette : première planche + pieds
            val bois = Color(0xFFD9A066)
            // The top plank spans the full width and takes 40% of the base height, directly under
            // the box.
            drawRect(
                color = bois,
                topLeft = Offset(0f, cartonH),
                size = Size(w, socle * 0.4f),
            )
            // Three feet sit at 4%, 45% and 86% of the width, each 10% wide, filling the remaining
            // 60% of the base.
            listOf(0.04f, 0.45f, 0.86f).forEach { x ->
                drawRect(
                    color = bois,
                    topLeft = Offset(w * x, cartonH + socle * 0.4f),
                    size = Size(w * 0.1f, socle * 0.6f),
                )
            }
        }
    }
}

/** Pile de colis, avec apparition animée. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PileColis(unites: List<Boolean>, max: Int) {
    FlowRow { pileColisContent(unites, max, this) }
}

// Contenu de la pile, dans la rangée fluide [rangee] : cartons animés, puis le surnombre.
@Composable
private fun pileColisContent(unites: List<Boolean>, max: Int, rangee: FlowRowScope) {
    with(rangee) {
        // max must not be negative, since take rejects negative counts.
        unites.take(max).forEach { palette ->
            // Chaque carton joue son apparition (rebond + fondu) dès qu'il entre dans la pile.
            val visible = remember { MutableTransitionState(false).apply { targetState = true } }
            // The remembered state starts hidden with target visible, so the enter animation runs
            // once when an entry first composes; later recompositions keep the state and do not
            // replay it.
            AnimatedVisibility(
                visibleState = visible,
                enter = scaleIn(spring(dampingRatio = Spring.DampingRatioMediumBouncy), initialScale = 0.3f) +
                    fadeIn(),
            ) {
                // Pallet cartons get a larger size so the added base does not shrink the box
                // itself.
                Carton(palette = palette, taille = if (palette) 34.dp else 26.dp)
            }
        }
        // Au-delà de `max` colis, le surnombre s'affiche en texte.
        if (unites.size > max) {
            // For example, 12 entries with max 10 show "+2".
            Text(
                "+${unites.size - max}",
                style = MaterialTheme.typography.titleMedium,
                color = Logistique.kraftFonce,
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
            )
        }
    }
}

/**
 * Barres verticales pseudo-aléatoires mais stables pour une même graine :
 * même rendu à chaque recomposition.
 */
private fun DrawScope.drawBarres(graine: String, couleur: Color) {
    // The same seed string always yields the same hash, so the same bar sequence.
    var h = graine.hashCode()
    var x = 0f
    val unite = 1.4.dp.toPx()
    var noir = true
    while (x < size.width) {
        // Linear congruential step; Int overflow wraps silently, keeping the sequence
        // deterministic.
        h = h * 1103515245 + 12345
        // The masked bits give 0 to 3, so a bar is 1 to 4 units wide; for example, 2 gives 3
        // units, which is 4.2 dp.
        val largeur = unite * (1 + (h ushr 16).and(3))
        if (noir) {
            // The last bar is clipped to the remaining width.
            drawRect(color = couleur, topLeft = Offset(x, 0f),
                size = Size(largeur.coerceAtMost(size.width - x), size.height))
        }
        x += largeur
        // Drawn bars and gaps alternate, starting with a drawn bar at x = 0.
        noir = !noir
    }
}

/** Tampon incliné de -4° autour de l'axe Z. */
private fun GraphicsLayerScope.applyTamponRotation() {
    rotationZ = -4f
}
