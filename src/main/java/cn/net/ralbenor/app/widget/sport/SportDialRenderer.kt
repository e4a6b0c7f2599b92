/*
 * Draws the bitmaps for a sport widget: a round dial with step and calorie progress rings, tick
 * marks, a header, a weather glyph, date lines, metric rows and optional static clock hands, plus
 * a map card shown beside it. Each public entry point creates a fresh ARGB_8888 bitmap and calls
 * private helpers that paint onto the shared Canvas in sequence, so call order decides what sits
 * on top. Every size and position is a fraction of the output size, so the layout scales with the
 * bitmap. The map card chooses between a live route or GPS-track drawing, a cached static map
 * cropped to fit, and a schematic fallback. Drawables and cache files that fail to load are
 * skipped rather than thrown.
 */
package cn.net.ralbenor.app.widget.sport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import cn.net.ralbenor.app.R

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Holds no fields: every Paint, Path and bitmap is created inside the call that uses it, so calls
 * share no drawing state.
 */
object SportDialRenderer {

    /**
     * 渲染运动表盘位图：步数/卡路里进度环、刻度、品牌头部、天气、日期，以及可选的静态指针。
     * @param effectiveGoalSteps 显示用的走步目标。
     */
    fun renderDialBitmap(
        context: Context,
        sizePx: Int = 520,
        sweepAngle: Float,
        calorieSweepAngle: Float,
        sessionSteps: Int,
        effectiveGoalSteps: Int,
        burnedKcal: Int,
        targetKcal: Int,
        temperatureCelsius: Int,
        weatherCode: Int,
        conditionText: String,
        timeZoneId: String = "Asia/Shanghai",
        shortDateWithWeek: String,
        shortLunarDate: String,
        isGoalCompleted: Boolean = false,
        includeStaticClockOverlay: Boolean = false
    ): Bitmap {
        // Clamps the requested size so the fixed-pixel minimum stroke widths and text stay
        // legible, e.g. 800 becomes 700 and 200 becomes 260; everything below is scaled from this
        // value.
        val safeSize = sizePx.coerceIn(260, 700)
        val bitmap = Bitmap.createBitmap(safeSize, safeSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // s is the single scale unit: every radius, stroke and text position below is a fraction
        // of it, and the dial is centred at (s/2, s/2).
        val s = safeSize.toFloat()
        val cx = s / 2f
        val cy = s / 2f

        val facePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            style = Paint.Style.FILL
        }
        // A radius of 0.495·s rather than 0.5·s keeps the anti-aliased white face inside the
        // square bitmap.
        canvas.drawCircle(cx, cy, s * 0.495f, facePaint)

        val bigStrokeRaw = s * 0.032f
        // Outer ring radius 0.481·s plus half of the 0.032·s stroke reaches 0.497·s, so the ring
        // stays inside the face.
        val bigRadiusRaw = s * 0.481f
        val stepOval = RectF(cx - bigRadiusRaw, cy - bigRadiusRaw, cx + bigRadiusRaw, cy + bigRadiusRaw)
        val stepTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE5E7EB.toInt()
            style = Paint.Style.STROKE
            strokeWidth = bigStrokeRaw
        }
        // The grey track is a full circle, while the green progress arc drawn over it may sweep up
        // to 360°.
        canvas.drawOval(stepOval, stepTrackPaint)
        val clampedStep = sweepAngle.coerceIn(0f, 360f)
        // Sweeps of 0.4° or less are skipped, so zero progress draws no round-capped dot at the
        // start angle.
        if (clampedStep > 0.4f) {
            val stepProgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF10B981.toInt()
                style = Paint.Style.STROKE
                strokeWidth = bigStrokeRaw
                strokeCap = Paint.Cap.ROUND
            }
            // Canvas angles start at 3 o'clock and run clockwise, so 132° begins the arc at the
            // lower left.
            canvas.drawArc(stepOval, 132f, clampedStep, false, stepProgPaint)
        }

        val inStrokeRaw = s * 0.029f
        val inRadiusRaw = s * 0.44f
        val kcalOval = RectF(cx - inRadiusRaw, cy - inRadiusRaw, cx + inRadiusRaw, cy + inRadiusRaw)
        val kcalTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF1F5F9.toInt()
            style = Paint.Style.STROKE
            strokeWidth = inStrokeRaw
            strokeCap = Paint.Cap.ROUND
        }
        // The calorie track covers 276° from 132° to 408° (48°), leaving an 84° opening at the
        // bottom of the dial.
        canvas.drawArc(kcalOval, SportCalculator.CALORIE_ARC_START_DEG, SportCalculator.CALORIE_ARC_MAX_SWEEP, false, kcalTrackPaint)
        // Clamping to 276° keeps the orange progress arc from passing the end of its track.
        val clampedCal = calorieSweepAngle.coerceIn(0f, SportCalculator.CALORIE_ARC_MAX_SWEEP)
        if (clampedCal > 0.4f) {
            val kcalProgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFF97316.toInt()
                style = Paint.Style.STROKE
                strokeWidth = inStrokeRaw
                strokeCap = Paint.Cap.ROUND
            }
            canvas.drawArc(kcalOval, SportCalculator.CALORIE_ARC_START_DEG, clampedCal, false, kcalProgPaint)
        }

        // Ticks are drawn inward from radius 0.412·s, inside the calorie ring at 0.44·s, and the
        // three lengths mark major, minor and fine ticks.
        val tickOuter = s * 0.412f
        val majorTickLen = s * 0.038f
        val minorTickLen = s * 0.026f
        val microTickLen = s * 0.016f
        val majorTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF64748B.toInt()
            strokeWidth = (s * 0.005f).coerceAtLeast(1.6f)
            strokeCap = Paint.Cap.ROUND
        }
        val minorTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF94A3B8.toInt()
            strokeWidth = (s * 0.0034f).coerceAtLeast(1.1f)
            strokeCap = Paint.Cap.ROUND
        }
        val microTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFCBD5E1.toInt()
            strokeWidth = (s * 0.0022f).coerceAtLeast(0.8f)
            strokeCap = Paint.Cap.ROUND
        }
        val allDots = 138
        // The inclusive range 0..138 yields 139 ticks 2° apart, spanning 132° to 408°, the same
        // span as the calorie track.
        for (i in 0..allDots) {
            val deg = i * 2f + 132f
            val theta = Math.toRadians(deg.toDouble())
            val cosT = cos(theta).toFloat()
            val sinT = sin(theta).toFloat()
            // 换算为以 12 点为 0° 的表盘角度，用于区分大/中/小刻度
            val clockDeg = ((deg + 90f).roundToInt() % 360 + 360) % 360
            // The tick angle is classed on the 12-o'clock-based value. For example, i = 69 gives
            // deg 270, which becomes clockDeg 0, a major tick at the top. i = 0 gives 222, which
            // is a minor tick because 222 % 6 == 0. i = 1 gives 224, which is a fine tick.
            val (tickLen, tickPaint) = when {
                clockDeg % 30 == 0 -> majorTickLen to majorTickPaint
                clockDeg % 6 == 0 -> minorTickLen to minorTickPaint
                else -> microTickLen to microTickPaint
            }
            // Ticks share the outer radius and differ only in where they start inward, so every
            // tick ends on the same circle.
            val inner = tickOuter - tickLen
            canvas.drawLine(
                cx + cosT * inner, cy + sinT * inner,
                cx + cosT * tickOuter, cy + sinT * tickOuter,
                tickPaint
            )
        }

        // Drawn after the rings and ticks so the header, gear badge and weather cluster sit on top
        // of them. The gear sits left of centre and the weather right of centre, in matching
        // positions.
        drawBrandHeaderInsideDial(context, canvas, cx, s)
        drawLeftGearSettingIcon(context, canvas, cx - s * 0.212f, cy - s * 0.002f, s)
        drawRightWeatherCluster(
            canvas = canvas,
            anchorX = cx + s * 0.205f,
            centerY = cy + s * 0.006f,
            scaleUnit = s,
            weatherCode = weatherCode,
            conditionText = conditionText,
            temperatureCelsius = temperatureCelsius
        )

        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = 0xFF1F2937.toInt()
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = s * 0.044f
            textAlign = Paint.Align.CENTER
        }
        // A date wider than 0.56·s gets its font shrunk by the overflow ratio. For example, at s =
        // 520 the band is 291.2 px, so a 320 px date is scaled to about 0.91 of its size.
        val outBand = s * 0.56f
        val dateW = datePaint.measureText(shortDateWithWeek)
        if (dateW > outBand) {
            datePaint.textSize *= outBand / dateW
        }
        val dateBm = datePaint.fontMetrics
        // Subtracting half of ascent plus descent puts the text's vertical centre on the target
        // line. The other text draws in this object use the same rule.
        canvas.drawText(
            shortDateWithWeek,
            cx,
            s * 0.632f - (dateBm.ascent + dateBm.descent) / 2f,
            datePaint
        )

        // When the goal is completed, a suffix is appended and the line is drawn in a distinct
        // colour and medium weight.
        val lunarHint = when (isGoalCompleted) {
            true -> "$shortLunarDate · 目标达成"
            else -> shortLunarDate
        }
        val lunarPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = if (isGoalCompleted) 0xFF059669.toInt() else 0xFF6B7280.toInt()
            typeface = Typeface.create(if (isGoalCompleted) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            textSize = s * 0.039f
            textAlign = Paint.Align.CENTER
        }
        val lunarBm = lunarPaint.fontMetrics
        canvas.drawText(
            lunarHint,
            cx,
            s * 0.688f - (lunarBm.ascent + lunarBm.descent) / 2f,
            lunarPaint
        )

        // The step row may use half the dial width for icon plus text, and the calorie row below
        // gets 0.52·s.
        val metricAreaW = s * 0.50f
        // Shows session steps over the goal, both formatted by SportCalculator.formatNumber.
        val goalLine = "${SportCalculator.formatNumber(sessionSteps)} / ${SportCalculator.formatNumber(effectiveGoalSteps)} 步"
        drawIconMetricRow(
            context = context,
            canvas = canvas,
            centerX = cx,
            centerY = s * 0.768f,
            scaleUnit = s,
            drawableRes = R.drawable.ic_sport_shoe,
            text = goalLine,
            textSizePx = s * 0.046f,
            textColor = 0xFF111827.toInt(),
            maxRowWidth = metricAreaW
        )

        val kcalLine = "已耗 ${SportCalculator.formatNumber(burnedKcal)} / ${SportCalculator.formatNumber(targetKcal)} kcal"
        drawIconMetricRow(
            context = context,
            canvas = canvas,
            centerX = cx,
            centerY = s * 0.836f,
            scaleUnit = s,
            drawableRes = R.drawable.ic_sport_flame,
            text = kcalLine,
            textSizePx = s * 0.043f,
            textColor = 0xFF1F2937.toInt(),
            maxRowWidth = s * 0.52f
        )

        // Hands show the time at the moment of rendering and stay fixed in the bitmap, so a moving
        // clock needs a new render.
        if (includeStaticClockOverlay) {
            // A blank zone id falls back to the default zone instead of being passed to TimeZone,
            // which would give GMT for an unknown id.
            val tz = TimeZone.getTimeZone(timeZoneId.ifBlank { "Asia/Shanghai" })
            val now = Calendar.getInstance(tz, Locale.CHINA)
            val h24 = now.get(Calendar.HOUR_OF_DAY)
            val mm = now.get(Calendar.MINUTE)
            val ss = now.get(Calendar.SECOND)
            // Hands rotate clockwise from 12 o'clock. At 15:30:20 the hour hand is (3 + 0.5)·30 =
            // 105°, the minute hand is (30 + 0.333)·6 ≈ 182°, and the second hand is 120°.
            val hourAngle = ((h24 % 12) + mm / 60f) * 30f
            val minuteAngle = (mm + ss / 60f) * 6f
            val secondAngle = ss * 6f

            // Drawn in order hour, then minute, then second, then the hubs, so the longer and
            // thinner hands lie over the shorter ones.
            drawSolidBatonHand(
                canvas = canvas,
                cx = cx,
                cy = cy,
                angleDeg = hourAngle,
                tailLen = s * 0.044f,
                tipLen = s * 0.228f,
                widthPx = s * 0.0235f
            )
            drawSolidBatonHand(
                canvas = canvas,
                cx = cx,
                cy = cy,
                angleDeg = minuteAngle,
                tailLen = s * 0.052f,
                tipLen = s * 0.342f,
                widthPx = s * 0.0175f
            )
            canvas.save()
            // The second hand is drawn vertically in the rotated canvas, from 0.088·s below the
            // centre to 0.378·s above it. The save/restore pair keeps the rotation from affecting
            // later draws.
            canvas.rotate(secondAngle, cx, cy)
            val secondPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFF97316.toInt()
                strokeWidth = (s * 0.0068f).coerceAtLeast(1.8f)
                strokeCap = Paint.Cap.ROUND
            }
            canvas.drawLine(cx, cy + s * 0.088f, cx, cy - s * 0.378f, secondPaint)
            canvas.restore()
            val hubPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF97316.toInt() }
            val hubDarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1F2937.toInt() }
            // The two hub discs are drawn last so they cover where all three hands meet.
            canvas.drawCircle(cx, cy, s * 0.025f, hubPaint)
            canvas.drawCircle(cx, cy, s * 0.0115f, hubDarkPaint)
        }

        return bitmap
    }

    /**
     * Draws a crest image centred horizontally near the top of the dial, then a title and subtitle
     * centred below it at 0.298·s and 0.354·s.
     */
    private fun drawBrandHeaderInsideDial(
        context: Context,
        canvas: Canvas,
        cx: Float,
        s: Float
    ) {
        // If the drawable cannot be loaded, the crest is skipped and only the text is drawn.
        val crestDrawable = runCatching {
            ContextCompat.getDrawable(context, R.drawable.ic_mindu_pagoda_blue)
        }.getOrNull()
        if (crestDrawable != null) {
            // Drawable bounds take whole pixels, so size and position are rounded. The crest spans
            // 0.122·s by 0.112·s with its top at 0.148·s.
            val iw = (s * 0.122f).roundToInt()
            val ih = (s * 0.112f).roundToInt()
            val l = (cx - iw / 2f).roundToInt()
            val t = (s * 0.148f).roundToInt()
            crestDrawable.setBounds(l, t, l + iw, t + ih)
            crestDrawable.draw(canvas)
        }

        val mainTitle = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = 0xFF1F2937.toInt()
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = s * 0.054f
            textAlign = Paint.Align.CENTER
        }
        val titleBm = mainTitle.fontMetrics
        canvas.drawText("星河资讯", cx, s * 0.298f - (titleBm.ascent + titleBm.descent) / 2f, mainTitle)

        val subTitle = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = 0xFF4B5563.toInt()
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            textSize = s * 0.043f
            textAlign = Paint.Align.CENTER
        }
        val subBm = subTitle.fontMetrics
        canvas.drawText("运动", cx, s * 0.354f - (subBm.ascent + subBm.descent) / 2f, subTitle)
    }

    /** 图标 + 文字的一行指标，整体水平居中，文字过宽时缩小字号。 */
    private fun drawIconMetricRow(
        context: Context,
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        scaleUnit: Float,
        @DrawableRes drawableRes: Int,
        text: String,
        textSizePx: Float,
        textColor: Int,
        maxRowWidth: Float
    ) {
        // Left alignment is used because this method computes the text's x position itself, after
        // centring icon plus text as one block.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = textColor
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = textSizePx
            textAlign = Paint.Align.LEFT
        }
        val iconSize = scaleUnit * 0.048f
        val gap = scaleUnit * 0.013f
        var tw = paint.measureText(text)
        // Text space is the row width minus icon and gap, but never less than 40 px. At s = 520
        // with a 0.50·s row that is 260 − 24.96 − 6.76 ≈ 228.3 px.
        val maxTextW = (maxRowWidth - iconSize - gap).coerceAtLeast(40f)
        // Overlong text is shrunk in proportion, then measured again so the centring below uses
        // the real drawn width.
        if (tw > maxTextW) {
            paint.textSize *= maxTextW / tw
            tw = paint.measureText(text)
        }
        val rowW = iconSize + gap + tw
        // The row is centred as a whole: its left edge is centerX minus half of icon, gap and text
        // together.
        val left = centerX - rowW / 2f
        val drawable = runCatching { ContextCompat.getDrawable(context, drawableRes) }.getOrNull()
        if (drawable != null) {
            val il = left.roundToInt()
            // The icon is a square of 0.048·s centred vertically on the row. If it fails to load,
            // the text still keeps its offset, leaving a gap where the icon would be.
            val it = (centerY - iconSize / 2f).roundToInt()
            val ir = (left + iconSize).roundToInt()
            val ib = (centerY + iconSize / 2f).roundToInt()
            drawable.setBounds(il, it, ir, ib)
            drawable.draw(canvas)
        }
        val bm = paint.fontMetrics
        val baseline = centerY - (bm.ascent + bm.descent) / 2f
        canvas.drawText(text, left + iconSize + gap, baseline, paint)
    }

    /**
     * Draws a straight hand with a round cap pointing to 12 o'clock, then rotated by angleDeg
     * around (cx, cy). It extends tailLen past the centre and tipLen toward the edge, with a wider
     * translucent shadow underneath.
     */
    private fun drawSolidBatonHand(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        angleDeg: Float,
        tailLen: Float,
        tipLen: Float,
        widthPx: Float
    ) {
        // The rotation is undone by the matching restore, so each hand's angle does not carry over
        // to the next draw.
        canvas.save()
        canvas.rotate(angleDeg, cx, cy)
        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x26000000
            strokeWidth = widthPx + 2f
            strokeCap = Paint.Cap.ROUND
        }
        // The shadow is 2 px wider than the body. Its 1.8 px offset applies inside the rotated
        // frame, so it shifts along the hand's own axis rather than straight down the screen.
        canvas.drawLine(cx, cy + tailLen + 1.8f, cx, cy - tipLen + 1.8f, shadow)
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1F2937.toInt()
            strokeWidth = widthPx
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawLine(cx, cy + tailLen, cx, cy - tipLen, body)
        canvas.restore()
    }

    /**
     * Draws a filled, outlined circle badge of radius 0.078·s and places a tinted gear drawable of
     * 0.098·s inside it.
     */
    private fun drawLeftGearSettingIcon(
        context: Context,
        canvas: Canvas,
        anchorX: Float,
        centerY: Float,
        scaleUnit: Float
    ) {
        val badgeRadius = 0.078f * scaleUnit
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF1F5F9.toInt()
            style = Paint.Style.FILL
        }
        val badgeStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFDFE6EE.toInt()
            style = Paint.Style.STROKE
            strokeWidth = (0.0036f * scaleUnit).coerceAtLeast(1.1f)
        }
        canvas.drawCircle(anchorX, centerY, badgeRadius, badgePaint)
        canvas.drawCircle(anchorX, centerY, badgeRadius, badgeStroke)

        val gearDrawable = runCatching {
            // mutate() gives this drawable its own state, so setTint below does not change other
            // users of the same resource.
            ContextCompat.getDrawable(context, R.drawable.ic_sport_gear)?.mutate()
        }.getOrNull()
        if (gearDrawable != null) {
            val gearSize = 0.098f * scaleUnit
            val gl = (anchorX - gearSize / 2f).roundToInt()
            val gt = (centerY - gearSize / 2f).roundToInt()
            val gr = (anchorX + gearSize / 2f).roundToInt()
            val gb = (centerY + gearSize / 2f).roundToInt()
            gearDrawable.setTint(0xFF475569.toInt())
            gearDrawable.setBounds(gl, gt, gr, gb)
            gearDrawable.draw(canvas)
        }
    }

    /**
     * Picks a weather glyph from weatherCode and draws it above centerY, then draws the condition
     * and temperature label below it, all centred on anchorX.
     */
    private fun drawRightWeatherCluster(
        canvas: Canvas,
        anchorX: Float,
        centerY: Float,
        scaleUnit: Float,
        weatherCode: Int,
        conditionText: String,
        temperatureCelsius: Int
    ) {
        val iconCx = anchorX
        // The glyph's box of 0.14·s is centred 0.052·s above centerY, while the label's centre
        // sits 0.056·s below it.
        val iconCy = centerY - 0.052f * scaleUnit
        val box = scaleUnit * 0.14f

        val sunCore = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Gradient endpoints are given in absolute canvas coordinates around the icon, so any
            // circle drawn with sunCore shows the same colour sweep over that region.
            shader = LinearGradient(
                iconCx - box * 0.3f,
                iconCy - box * 0.35f,
                iconCx + box * 0.3f,
                iconCy + box * 0.25f,
                0xFFFDE047.toInt(),
                0xFFF59E0B.toInt(),
                Shader.TileMode.CLAMP
            )
            style = Paint.Style.FILL
        }
        val sunGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFB923C.toInt()
            style = Paint.Style.FILL
        }
        val cloudShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x1E64748B
            style = Paint.Style.FILL
        }
        val cloudFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                iconCx,
                iconCy - box * 0.15f,
                iconCx,
                iconCy + box * 0.36f,
                0xFFFFFFFF.toInt(),
                0xFFE2E8F0.toInt(),
                Shader.TileMode.CLAMP
            )
            style = Paint.Style.FILL
        }
        val rainStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF38BDF8.toInt()
            strokeWidth = (0.0055f * scaleUnit).coerceAtLeast(1.6f)
            strokeCap = Paint.Cap.ROUND
        }

        // The code ranges set the glyph. 0 gives a sun, 51–82 and 95–99 give a cloud with rain, 3,
        // 45 and 48 give a larger cloud, and every other value, including negative or unknown
        // codes, falls to a sun behind a cloud.
        val isRainy = weatherCode in 51..82 || weatherCode in 95..99
        val isCloudy = weatherCode == 3 || weatherCode == 45 || weatherCode == 48
        when {
            weatherCode == 0 -> {
                val radius = box * 0.30f
                val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0x33FBBF24
                    style = Paint.Style.FILL
                }
                // A translucent disc 1.38 times the sun's radius is drawn first as a halo behind
                // the gradient core.
                canvas.drawCircle(iconCx, iconCy, radius * 1.38f, glow)
                canvas.drawCircle(iconCx, iconCy, radius, sunCore)
            }
            isRainy -> {
                drawSoft3DCloud(canvas, iconCx, iconCy - box * 0.06f, box, cloudShadow, cloudFill)
                // Three slanted rain strokes at −0.17, 0 and +0.17 box widths from centre, each
                // drawn under the cloud and leaning left.
                for (k in -1..1) {
                    val rx = iconCx + k * box * 0.17f
                    canvas.drawLine(
                        rx, iconCy + box * 0.22f,
                        rx - box * 0.06f, iconCy + box * 0.37f,
                        rainStroke
                    )
                }
            }
            isCloudy -> {
                drawSoft3DCloud(canvas, iconCx, iconCy + box * 0.02f, box * 1.04f, cloudShadow, cloudFill)
            }
            else -> {
                // The sun circles are drawn before the cloud, so the cloud overlaps their lower
                // part.
                canvas.drawCircle(iconCx - box * 0.12f, iconCy - box * 0.10f, box * 0.24f, sunCore)
                canvas.drawCircle(iconCx + box * 0.18f, iconCy - box * 0.03f, box * 0.16f, sunGlow)
                drawSoft3DCloud(canvas, iconCx + box * 0.02f, iconCy + box * 0.10f, box * 0.96f, cloudShadow, cloudFill)
            }
        }

        // A blank condition is replaced by a fixed default text, so the label always has a word
        // before the temperature.
        val rawCondition = conditionText.trim().ifBlank { "多云" }
        val label = "$rawCondition ${temperatureCelsius}°C"
        val weatherPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = 0xFF111827.toInt()
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            textSize = 0.050f * scaleUnit
            textAlign = Paint.Align.CENTER
        }
        // The label is limited to 0.305·s wide. Longer text has its font shrunk by the overflow
        // ratio, as with the date line.
        val maxTextW = 0.305f * scaleUnit
        val labelWidth = weatherPaint.measureText(label)
        if (labelWidth > maxTextW) {
            weatherPaint.textSize *= maxTextW / labelWidth
        }
        val weatherBm = weatherPaint.fontMetrics
        canvas.drawText(
            label,
            anchorX,
            centerY + 0.056f * scaleUnit - (weatherBm.ascent + weatherBm.descent) / 2f,
            weatherPaint
        )
    }

    /**
     * Builds a cloud from a rounded base rectangle and two overlapping circles for the puffs. It
     * sizes everything from box and takes the caller's paints, so gradients stay in the caller's
     * coordinates.
     */
    private fun drawSoft3DCloud(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        box: Float,
        shadowPaint: Paint,
        fillPaint: Paint
    ) {
        val cw = box * 0.72f
        val ch = box * 0.34f
        val shadowOffsetY = ch * 0.12f
        // The shadow uses the same shape as the face but is moved down by 12% of the cloud height
        // and drawn first, so it shows only below the white face.
        val base = RectF(cx - cw * 0.5f, cy - ch * 0.15f + shadowOffsetY, cx + cw * 0.5f, cy + ch * 0.68f + shadowOffsetY)
        canvas.drawRoundRect(base, ch * 0.48f, ch * 0.48f, shadowPaint)
        val faceBase = RectF(cx - cw * 0.5f, cy - ch * 0.18f, cx + cw * 0.5f, cy + ch * 0.66f)
        canvas.drawRoundRect(faceBase, ch * 0.48f, ch * 0.48f, fillPaint)
        // The left puff is larger and higher than the right one. Both share fillPaint, so they
        // merge with the base into one shape.
        canvas.drawCircle(cx - cw * 0.14f, cy - ch * 0.12f, ch * 0.48f, fillPaint)
        canvas.drawCircle(cx + cw * 0.16f, cy - ch * 0.03f, ch * 0.39f, fillPaint)
    }

    /**
     * Map card entry point. A running workout always gets a freshly drawn route or track. When
     * idle, a cached static map is used if one can be read, and the schematic fallback is used
     * otherwise.
     */
    fun loadOrRenderMapCardBitmap(
        context: Context,
        workoutState: WorkoutState = WorkoutState.IDLE,
        hasDestination: Boolean,
        targetName: String,
        curLocationName: String = "当前位置",
        curGcjLat: Double = SportWidgetSnapshot.DEFAULT_FUZHOU_GCJ_LAT,
        curGcjLng: Double = SportWidgetSnapshot.DEFAULT_FUZHOU_GCJ_LNG,
        targetGcjLat: Double = 0.0,
        targetGcjLng: Double = 0.0,
        remainMeters: Float,
        targetWidthPx: Int = 520,
        targetHeightPx: Int = 340
    ): Bitmap {
        // Clamps the card size before it reaches any renderer. For example, 1000×100 becomes
        // 720×150.
        val outW = targetWidthPx.coerceIn(280, 720)
        val outH = targetHeightPx.coerceIn(150, 520)

        // 锻炼进行中：绘制蓝色路线/轨迹卡片
        if (workoutState != WorkoutState.IDLE) {
            // Any state other than IDLE skips the cached image entirely and draws the route or
            // track from coordinates.
            return renderActiveWorkoutBlueRouteBitmap(
                context = context,
                outW = outW,
                outH = outH,
                hasDestination = hasDestination,
                targetName = targetName,
                curLocationName = curLocationName,
                curGcjLat = curGcjLat,
                curGcjLng = curGcjLng,
                targetGcjLat = targetGcjLat,
                targetGcjLng = targetGcjLng,
                remainMeters = remainMeters
            )
        }

        // Different cache files are read with and without a destination, so each case shows its
        // own map image.
        val mapCacheFile = if (hasDestination) {
            AmapWebApiClient.getStaticMapCacheFile(context)
        } else {
            AmapWebApiClient.getCurrentMapCacheFile(context)
        }
        // Files of 128 bytes or fewer are treated as missing. A decode that throws or returns null
        // also falls through to the schematic card.
        if (mapCacheFile.exists() && mapCacheFile.length() > 128L) {
            val bmp = runCatching { BitmapFactory.decodeFile(mapCacheFile.absolutePath) }.getOrNull()
            if (bmp != null) {
                val composed = composeFittedMapCard(
                    src = bmp, outW = outW, outH = outH, hasDestination = hasDestination,
                    targetName = targetName, curLocationName = curLocationName, remainMeters = remainMeters
                )
                // composeFittedMapCard draws into its own new bitmap, so the decoded source can be
                // recycled before returning.
                bmp.recycle()
                return composed
            }
        }
        return renderFallbackMapBitmap(
            w = outW, h = outH, hasDestination = hasDestination,
            targetName = targetName, remainMeters = remainMeters
        )
    }

    /** 右侧装饰用的缩放按钮（+ / −），空间不足时不绘制。 */
    private fun drawDecorativeZoomPill(canvas: Canvas, outW: Int, outH: Int) {
        // Sizes the control from the card: the button width is 6.8% of outW held between 24 and 34
        // px, and the height is 1.92 times the width. At 520×340 that gives a 34×65.3 px pill
        // whose top is at y = 85.
        val padX = (outW * 0.032f).coerceAtLeast(10f)
        val padY = (outH * 0.25f).coerceAtLeast(42f)
        val btnW = (outW * 0.068f).coerceIn(24f, 34f)
        val btnH = btnW * 1.92f
        val right = outW - padX
        val left = right - btnW
        val top = padY
        val bottom = top + btnH
        // The control is skipped when its bottom would pass 72% of the card height, so it stays
        // clear of the caption pill at the bottom.
        if (bottom > outH * 0.72f) return

        val tray = RectF(left, top, right, bottom)
        val soft = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x18000000
            style = Paint.Style.FILL
        }
        // A translucent copy offset 2 px down is drawn first and shows as a drop shadow under the
        // white tray.
        canvas.drawRoundRect(RectF(left, top + 2f, right, bottom + 2f), btnW / 2f, btnW / 2f, soft)
        val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xF2FFFFFF.toInt()
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(tray, btnW / 2f, btnW / 2f, white)

        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE5E7EB.toInt()
            strokeWidth = 1.3f
        }
        val midY = tray.centerY()
        // The divider splits the tray in half, with the plus sign centred at 26% of its height and
        // the minus sign at 74%.
        canvas.drawLine(left + btnW * 0.24f, midY, right - btnW * 0.24f, midY, line)

        val plusColor = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF6B7280.toInt()
            strokeWidth = 2.2f
            strokeCap = Paint.Cap.ROUND
        }
        val cx = tray.centerX()
        val gap = btnW * 0.19f
        canvas.drawLine(cx - gap, top + btnH * 0.26f, cx + gap, top + btnH * 0.26f, plusColor)
        canvas.drawLine(cx, top + btnH * 0.26f - gap, cx, top + btnH * 0.26f + gap, plusColor)
        canvas.drawLine(cx - gap, top + btnH * 0.74f, cx + gap, top + btnH * 0.74f, plusColor)
    }

    /**
     * 锻炼进行中的地图卡片：有目的地时绘制规划路线与目的地标记，否则绘制 GPS 轨迹。
     */
    private fun renderActiveWorkoutBlueRouteBitmap(
        context: Context,
        outW: Int,
        outH: Int,
        hasDestination: Boolean,
        targetName: String,
        curLocationName: String,
        curGcjLat: Double,
        curGcjLng: Double,
        targetGcjLat: Double,
        targetGcjLng: Double,
        remainMeters: Float
    ): Bitmap {
        // Draws the card for an active workout: a gradient background, a light grid, and then
        // either the planned route with a destination pin or the recorded GPS track, followed by
        // the zoom control and a caption pill.
        val bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The corner radius is 10% of the shorter side. The rounded clip set here lasts until the
        // restore at the end, so every draw is trimmed to the card shape.
        val corner = (minOf(outW, outH) * 0.10f)
        val card = RectF(0f, 0f, outW.toFloat(), outH.toFloat())
        val clipPath = Path().apply { addRoundRect(card, corner, corner, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clipPath)

        // 渐变底色
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            val colors = intArrayOf(0xFFF5F7FA.toInt(), 0xFFEDF2F7.toInt())
            shader = LinearGradient(0f, 0f, 0f, outH.toFloat(), colors[0], colors[1], Shader.TileMode.CLAMP)
            style = Paint.Style.FILL
        }
        canvas.drawRect(card, bgPaint)

        // 浅色网格线
        val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x70E2E8F0
            strokeWidth = 1.2f
        }
        // Grid lines sit at fixed fractions of the card and do not depend on the coordinates
        // drawn.
        canvas.drawLine(0f, outH * 0.42f, outW.toFloat(), outH * 0.42f, grid)
        canvas.drawLine(0f, outH * 0.66f, outW.toFloat(), outH * 0.66f, grid)
        canvas.drawLine(outW * 0.34f, 0f, outW * 0.34f, outH.toFloat(), grid)
        canvas.drawLine(outW * 0.66f, 0f, outW * 0.66f, outH.toFloat(), grid)


        // 容错内边距
        val padL = outW * 0.14f
        val padR = outW * 0.16f
        val padT = outH * 0.24f
        val padB = outH * 0.27f
        // Route points are fitted into this inner pane. At 520×340 it is 364 wide and about 166.6
        // tall, with floors of 60 and 36 px for small cards.
        val innerW = (outW - padL - padR).coerceAtLeast(60f)
        val innerH = (outH - padT - padB).coerceAtLeast(36f)

        // 路线画笔：外发光、白色描边、蓝色主线
        val routeSecondaryLayer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x293B82F6
            style = Paint.Style.STROKE
            // The three route paints go from wide to narrow: a translucent glow, a white casing,
            // then the blue line. Each width is clamped to a fixed pixel range.
            strokeWidth = (outH * 0.045f).coerceIn(9f, 13f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val routeCasing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = (outH * 0.029f).coerceIn(6f, 8.5f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val routeLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF2563EB.toInt()
            style = Paint.Style.STROKE
            strokeWidth = (outH * 0.019f).coerceIn(4f, 5.6f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val whitePt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }

        if (hasDestination) {
            // With a destination, a cached route polyline is used when it has at least two points.
            // Otherwise a curve is drawn straight from the current position to the destination.
            val cached = AmapWebApiClient.loadCachedRoutePolyline(context)
            val curGcj = Wgs84ToGcj02Util.GcjPoint(curGcjLat, curGcjLng)
            val dstGcj = Wgs84ToGcj02Util.GcjPoint(targetGcjLat, targetGcjLng)
            // The current position and destination are added to the points used for fitting, so
            // both markers stay inside the pane even if the polyline does not reach them.
            val projectPts = if (cached.size >= 2) cached + curGcj + dstGcj else listOf(curGcj, dstGcj)
            // Points are projected with lonToWorldPx and latToWorldPx using 16 and 256.0. Only
            // differences between them are used afterwards, so the fit depends only on their
            // relative spread.
            val xs = projectPts.map { Wgs84ToGcj02Util.lonToWorldPx(it.lng, 16, 256.0) }
            val ys = projectPts.map { Wgs84ToGcj02Util.latToWorldPx(it.lat, 16, 256.0) }
            val minX = xs.minOrNull() ?: 0.0
            val maxX = xs.maxOrNull() ?: 1.0
            val minY = ys.minOrNull() ?: 0.0
            val maxY = ys.maxOrNull() ?: 1.0
            // The 0.001 floor on the spans avoids dividing by zero when every point projects to
            // the same place, such as identical current and target coordinates.
            val spanX = (maxX - minX).coerceAtLeast(0.001)
            val spanY = (maxY - minY).coerceAtLeast(0.001)
            // One scale for both axes keeps the shape undistorted. For example, spans of 500×200
            // into 364×166.6 give min(0.728, 0.833) = 0.728, so the route fills the pane's width.
            val scale = minOf(innerW / spanX.toFloat(), innerH / spanY.toFloat())
            val centerX = (minX + maxX) / 2.0
            val centerY = (minY + maxY) / 2.0
            val paneCX = padL + innerW / 2f
            val paneCY = padT + innerH / 2f

            // Maps a point onto the screen by centring the bounding box on the pane centre and
            // applying the shared scale. Both markers use it too, so they line up with the drawn
            // path.
            fun toScr(pt: Wgs84ToGcj02Util.GcjPoint): Pair<Float, Float> {
                val mx = Wgs84ToGcj02Util.lonToWorldPx(pt.lng, 16, 256.0)
                val my = Wgs84ToGcj02Util.latToWorldPx(pt.lat, 16, 256.0)
                return paneCX + ((mx - centerX) * scale).toFloat() to paneCY + ((my - centerY) * scale).toFloat()
            }

            val curSc = toScr(curGcj)
            val dstSc = toScr(dstGcj)
            val linePath = Path()
            if (cached.size >= 2) {
                cached.forEachIndexed { index, gpsPoint ->
                    val (sx, sy) = toScr(gpsPoint)
                    if (index == 0) linePath.moveTo(sx, sy) else linePath.lineTo(sx, sy)
                }
            } else {
                val midX = (curSc.first + dstSc.first) * 0.5f
                linePath.moveTo(curSc.first, curSc.second)
                linePath.cubicTo(midX, curSc.second - innerH * 0.18f, midX, dstSc.second + innerH * 0.18f, dstSc.first, dstSc.second)
            }

            // The drawing order glow, then casing, then line leaves a white outline on both sides
            // of the blue stroke.
            canvas.drawPath(linePath, routeSecondaryLayer)
            canvas.drawPath(linePath, routeCasing)
            canvas.drawPath(linePath, routeLine)

            // 当前位置圆点
            val curHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x3D3B82F6
                style = Paint.Style.FILL
            }
            val curDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF2563EB.toInt()
                style = Paint.Style.FILL
            }
            // The current-position dot is a halo 2.1 times its radius, a white ring 1.28 times,
            // then the blue core, with the radius clamped between 6.5 and 9.5 px.
            val cR = (outH * 0.030f).coerceIn(6.5f, 9.5f)
            canvas.drawCircle(curSc.first, curSc.second, cR * 2.1f, curHalo)
            canvas.drawCircle(curSc.first, curSc.second, cR * 1.28f, whitePt)
            canvas.drawCircle(curSc.first, curSc.second, cR, curDot)

            // 目的地标记
            val pinRed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFF97316.toInt()
                style = Paint.Style.FILL
            }
            val tR = (outH * 0.042f).coerceIn(8.5f, 13f)
            // The pin head's centre is raised 1.38 radii above the destination, and the triangle
            // below it ends exactly at the projected destination point.
            val tDottedCY = dstSc.second - tR * 1.38f
            canvas.drawCircle(dstSc.first, tDottedCY, tR + 2f, whitePt)
            canvas.drawCircle(dstSc.first, tDottedCY, tR, pinRed)
            val trianglePath = Path().apply {
                moveTo(dstSc.first - tR * 0.80f, tDottedCY + tR * 0.42f)
                lineTo(dstSc.first + tR * 0.80f, tDottedCY + tR * 0.42f)
                lineTo(dstSc.first, dstSc.second)
                close()
            }
            canvas.drawPath(trianglePath, pinRed)
            // A small white dot inside the head, drawn after the triangle so it stays visible.
            canvas.drawCircle(dstSc.first, tDottedCY, tR * 0.36f, whitePt)

            // A fixed placeholder name counts as no name. Names longer than 7 characters are cut
            // to 6 plus an ellipsis, so a 9-character name becomes its first 6 characters and "…".
            val destLabel = targetName.trim().takeIf { it != "目标位置" }.orEmpty().let {
                if (it.length > 7) it.take(6) + "…" else it
            }
            // The zoom control is drawn before the caption so that the caption pill lies on top.
            drawDecorativeZoomPill(canvas, outW, outH)
            // The remaining distance is always shown, formatted by
            // SportCalculator.formatRemainDistance, and prefixed with the destination name only
            // when one is left.
            val labelText = if (destLabel.isNotBlank()) "$destLabel · 剩余 ${SportCalculator.formatRemainDistance(remainMeters)}" else "剩余 ${SportCalculator.formatRemainDistance(remainMeters)}"
            drawCardBottomPill(canvas, outW, outH, labelText)
        } else {
            // 无目的地：绘制 GPS 轨迹
            val gpsTrack = AmapWebApiClient.loadGpsTrack(context)
            val cR = (outH * 0.030f).coerceIn(6.5f, 9.5f)
            val curHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0x3D3B82F6
                style = Paint.Style.FILL
            }
            val curDot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF2563EB.toInt()
                style = Paint.Style.FILL
            }

            // A track needs at least two points to draw a path. Otherwise a dashed preview curve
            // at fixed positions is drawn instead.
            if (gpsTrack.size >= 2) {
                val xs = gpsTrack.map { Wgs84ToGcj02Util.lonToWorldPx(it.lng, 16, 256.0) }
                val ys = gpsTrack.map { Wgs84ToGcj02Util.latToWorldPx(it.lat, 16, 256.0) }
                val minX = xs.minOrNull() ?: 0.0
                val maxX = xs.maxOrNull() ?: 1.0
                val minY = ys.minOrNull() ?: 0.0
                val maxY = ys.maxOrNull() ?: 1.0
                // The fit is the same as for the route, but uses only the track points: centred
                // bounding box, uniform scale, and the 0.001 span floor.
                val scale = minOf(innerW / (maxX - minX).coerceAtLeast(0.001).toFloat(), innerH / (maxY - minY).coerceAtLeast(0.001).toFloat())
                val midX = (minX + maxX) / 2.0
                val midY = (minY + maxY) / 2.0
                val paneCX = padL + innerW / 2f
                val paneCY = padT + innerH / 2f

                val trackPath = Path()
                // The start and end markers default to the pane centre. The loop below always
                // overwrites them because the track has at least two points.
                var hdSx = paneCX
                var hdSy = paneCY
                var enSx = paneCX
                var enSy = paneCY
                // Each point updates the end position, so after the loop enSx/enSy hold the last
                // point. Only index 0 sets the start position and begins the path.
                gpsTrack.forEachIndexed { i, pt ->
                    val sx = paneCX + ((Wgs84ToGcj02Util.lonToWorldPx(pt.lng, 16, 256.0) - midX) * scale).toFloat()
                    val sy = paneCY + ((Wgs84ToGcj02Util.latToWorldPx(pt.lat, 16, 256.0) - midY) * scale).toFloat()
                    enSx = sx
                    enSy = sy
                    if (i == 0) {
                        hdSx = sx
                        hdSy = sy
                        trackPath.moveTo(sx, sy)
                    } else {
                        trackPath.lineTo(sx, sy)
                    }
                }
                canvas.drawPath(trackPath, routeSecondaryLayer)
                canvas.drawPath(trackPath, routeCasing)
                canvas.drawPath(trackPath, routeLine)

                // The start is marked with a white disc, then the routeLine paint. Because that
                // paint strokes, this draws a blue ring around the disc.
                canvas.drawCircle(hdSx, hdSy, cR * 0.85f, whitePt)
                canvas.drawCircle(hdSx, hdSy, cR * 0.85f, routeLine)
                // The newest track point gets the same three-layer current-position marker used in
                // the route branch.
                canvas.drawCircle(enSx, enSy, cR * 2.1f, curHalo)
                canvas.drawCircle(enSx, enSy, cR * 1.28f, whitePt)
                canvas.drawCircle(enSx, enSy, cR, curDot)
            } else {
                val startX = outW * 0.25f
                val startY = outH * 0.52f
                val endX = outW * 0.72f
                val endY = outH * 0.45f
                val previewPath = Path().apply {
                    moveTo(startX, startY)
                    cubicTo(outW * 0.46f, outH * 0.34f, outW * 0.54f, outH * 0.64f, endX, endY)
                }
                // Copying routeLine and adding the dash effect to the copy leaves the shared line
                // paint solid.
                val bluePreview = Paint(routeLine).apply {
                    pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
                }
                canvas.drawPath(previewPath, routeSecondaryLayer)
                canvas.drawPath(previewPath, bluePreview)

                canvas.drawCircle(startX, startY, cR * 2.1f, curHalo)
                canvas.drawCircle(startX, startY, cR * 1.28f, whitePt)
                canvas.drawCircle(startX, startY, cR, curDot)
            }

            // The start-name rule allows 8 characters before cutting to 7 plus an ellipsis. The
            // caption falls back to the recording text alone when no name is left.
            val startLabel = curLocationName.trim().takeIf { it != "当前位置" }.orEmpty().let {
                if (it.length > 8) it.take(7) + "…" else it
            }
            drawDecorativeZoomPill(canvas, outW, outH)
            drawCardBottomPill(canvas, outW, outH, if (startLabel.isNotBlank()) "$startLabel · 轨迹记录中" else "轨迹记录中")
        }
        // Undoes the rounded clip set at the start, pairing with the single save.
        canvas.restore()
        return bitmap
    }

    /** 将缓存的静态地图居中裁切铺满卡片，并叠加说明标签。 */
    private fun composeFittedMapCard(
        src: Bitmap,
        outW: Int,
        outH: Int,
        hasDestination: Boolean,
        targetName: String,
        curLocationName: String,
        remainMeters: Float
    ): Bitmap {
        // Draws the cached map to cover the whole rounded card, then adds the zoom control and a
        // caption for either the destination or the start name.
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val corner = (minOf(outW, outH) * 0.10f)
        val card = RectF(0f, 0f, outW.toFloat(), outH.toFloat())
        val clip = Path().apply { addRoundRect(card, corner, corner, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clip)

        // Uses the larger ratio so the image covers the card and trims the overflow evenly. For
        // example, a 600×400 source into 520×340 scales by 0.867 to 520×346.7, with 3.3 px cut
        // from top and bottom.
        val scale = maxOf(outW.toFloat() / src.width.toFloat(), outH.toFloat() / src.height.toFloat())
        val drawW = src.width * scale
        val drawH = src.height * scale
        val left = (outW - drawW) / 2f
        val top = (outH - drawH) / 2f
        val dst = RectF(left, top, left + drawW, top + drawH)
        // The filter flag smooths the resampling when the cached image is scaled.
        canvas.drawBitmap(src, Rect(0, 0, src.width, src.height), dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        drawDecorativeZoomPill(canvas, outW, outH)
        if (hasDestination) {
            val destLabel = targetName.trim().takeIf { it != "目标位置" }.orEmpty().let {
                if (it.length > 7) it.take(6) + "…" else it
            }
            val labelText = if (destLabel.isNotBlank()) "$destLabel · 剩余 ${SportCalculator.formatRemainDistance(remainMeters)}" else "剩余 ${SportCalculator.formatRemainDistance(remainMeters)}"
            drawCardBottomPill(canvas, outW, outH, labelText)
        } else {
            // In this card the start name may be 9 characters before it is cut to 8 plus an
            // ellipsis.
            val startLabel = curLocationName.trim().takeIf { it != "当前位置" }.orEmpty().let {
                if (it.length > 9) it.take(8) + "…" else it
            }
            // Unlike the active-workout card, a blank start name means no caption pill is drawn at
            // all.
            if (startLabel.isNotBlank()) drawCardBottomPill(canvas, outW, outH, startLabel)
        }
        canvas.restore()
        return out
    }

    /** 卡片右下角的圆角说明标签。 */
    private fun drawCardBottomPill(canvas: Canvas, outW: Int, outH: Int, caption: String) {
        // The font is 8% of the card height, clamped between 15 and 21 px. At 340 px tall that is
        // 21 px, and at 150 px it is 15 px.
        val fontSize = (outH * 0.080f).coerceIn(15f, 21f)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = 0xFF1F2937.toInt()
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = fontSize
        }
        val contentW = textPaint.measureText(caption)
        val bm = textPaint.fontMetrics
        
        val padX = 11f
        val padY = 4.5f
        // The pill height is the font's full ascent-to-descent height plus 4.5 px above and below,
        // and the corner radius is half of it, so the ends are round.
        val pillH = (bm.descent - bm.ascent) + padY * 2f
        // The pill is as wide as the text plus 11 px on each side, but no wider than the card
        // minus 10 px margins.
        val bgW = minOf(outW - 20f, contentW + padX * 2f)
        
        val right = outW - 10f
        // The right edge is anchored 10 px from the card edge, and the left edge never goes past
        // 10 px from the other side.
        val left = maxOf(10f, right - bgW)
        val bottom = outH - 10f
        val top = bottom - pillH
        
        val badgeRect = RectF(left, top, right, bottom)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE6FFFFFF.toInt()
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(badgeRect, pillH / 2f, pillH / 2f, bgPaint)
        
        // The text starts padX in from the pill's left edge and is centred vertically on the pill.
        val baseline = badgeRect.centerY() - (bm.ascent + bm.descent) / 2f
        canvas.drawText(caption, badgeRect.left + padX, baseline, textPaint)
    }

    /** 无可用缓存地图时的示意地图。 */
    private fun renderFallbackMapBitmap(
        w: Int = 520,
        h: Int = 340,
        hasDestination: Boolean,
        targetName: String,
        remainMeters: Float
    ): Bitmap {
        // Draws a schematic map with no coordinates: grey ground, a river curve, three roads and a
        // dashed route between fixed positions. A destination label is added only when
        // hasDestination is true.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val corner = (minOf(w, h) * 0.10f)
        val card = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val clip = Path().apply { addRoundRect(card, corner, corner, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clip)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE5E7EB.toInt()
            style = Paint.Style.FILL
        }
        canvas.drawRect(card, bgPaint)
        val riverPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFBFDBFE.toInt()
            style = Paint.Style.STROKE
            strokeWidth = h * 0.068f
            strokeCap = Paint.Cap.ROUND
        }
        // The river runs from the left edge at 36% height down to the bottom edge at 56% width.
        val riverPath = Path().apply {
            moveTo(0f, h * 0.36f)
            quadTo(w * 0.32f, h * 0.58f, w * 0.56f, h.toFloat())
        }
        canvas.drawPath(riverPath, riverPaint)
        val roadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF9FAFB.toInt()
            strokeWidth = 4.5f
        }
        // Road positions are fixed fractions of the card, so they keep their layout at any clamped
        // size.
        canvas.drawLine(0f, h * 0.28f, w.toFloat(), h * 0.72f, roadPaint)
        canvas.drawLine(w * 0.32f, 0f, w * 0.10f, h.toFloat(), roadPaint)
        canvas.drawLine(w * 0.62f, 0f, w * 0.86f, h.toFloat(), roadPaint)

        val curX = w * 0.22f
        val curY = h * 0.48f
        val endX = w * 0.76f
        val endY = h * 0.56f
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xEBFFFFFF.toInt()
            style = Paint.Style.FILL
        }
        val pathLine = Path().apply {
            moveTo(curX, curY)
            cubicTo(w * 0.48f, h * 0.62f, w * 0.56f, h * 0.38f, endX, endY)
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The dashed route is drawn in the accent colour only when a destination exists, and
            // in grey otherwise.
            color = if (hasDestination) 0xFFF97316.toInt() else 0xFF9CA3AF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 4.6f
            strokeCap = Paint.Cap.ROUND
            pathEffect = DashPathEffect(floatArrayOf(11f, 8f), 0f)
        }
        canvas.drawPath(pathLine, stroke)
        val curHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x383B82F6; style = Paint.Style.FILL }
        val curDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2563EB.toInt(); style = Paint.Style.FILL }
        // Marker sizes here are fixed pixels, unlike the card-scaled markers in the active-workout
        // card.
        canvas.drawCircle(curX, curY, 18f, curHalo)
        canvas.drawCircle(curX, curY, 10.5f, outline)
        canvas.drawCircle(curX, curY, 8f, curDot)

        val target = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (!hasDestination) 0xFFFB923C.toInt() else 0xFFF97316.toInt()
            style = Paint.Style.FILL
        }
        val r = 13.5f
        // As with the live pin, the head is raised above the end point, and the triangle's tip
        // lands on (endX, endY).
        val y = endY - 19f
        canvas.drawCircle(endX, y, r, target)
        val tri = Path().apply {
            moveTo(endX - r * 0.82f, y + r * 0.42f)
            lineTo(endX + r * 0.82f, y + r * 0.42f)
            lineTo(endX, endY)
            close()
        }
        canvas.drawPath(tri, target)
        canvas.drawCircle(endX, y, 5f, outline)

        drawDecorativeZoomPill(canvas, w, h)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = 0xFF1F2937.toInt()
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = 19.5f
            textAlign = Paint.Align.RIGHT
        }
        // The label follows the same trimming rule as the other destination captions, but is drawn
        // as plain right-aligned text, with no pill behind it.
        if (hasDestination) {
            val destLabel = targetName.trim().takeIf { it != "目标位置" }.orEmpty().let {
                if (it.length > 7) it.take(6) + "…" else it
            }
            val labelText = if (destLabel.isNotBlank()) "$destLabel · 剩余 ${SportCalculator.formatRemainDistance(remainMeters)}" else "剩余 ${SportCalculator.formatRemainDistance(remainMeters)}"
            // Right alignment anchors the text's end 16 px from the right and bottom edges, so
            // longer labels extend to the left.
            canvas.drawText(labelText, w - 16f, h - 16f, textPaint)
        }
        // Restores the canvas after the rounded clip, pairing with the save above.
        canvas.restore()
        return bitmap
    }
}
