package cn.net.ralbenor.app.model

// ============================================================
//  ⛅ Open-Meteo 天气数据实体
// ============================================================

data class OpenMeteoWeatherInfo(
    val temperatureCelsius: Int = 23,
    val weatherCode: Int = 2, // WMO 天气状况码
    val conditionText: String = "多云",
    // 海平面气压 (hPa)
    val seaLevelPressureHpa: Float = 1013.25f,
    // 海拔高度 (米)
    val elevationMeters: Int? = null,
    // 气象数据时区
    val timeZoneId: String = "Asia/Shanghai",
    // Open-Meteo API 返回的本地时间 (ISO 格式)
    val apiIsoTime: String = "",
    val epochMillis: Long = System.currentTimeMillis(),
    val fetchedAtMillis: Long = 0L
)
