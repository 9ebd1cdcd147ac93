package history

import com.ut.eld.shared.DateTimeUtil
import kotlinx.coroutines.flow.MutableStateFlow
import org.joda.time.DateTime

/** The day the driver's log shows, as a "yyyy-MM-dd" key in home time. */
class SelectedDateUseCase(private val now: () -> DateTime) {
    private val _selectedDate = MutableStateFlow("")

    /** Selects today. */
    fun initialize() {
        _selectedDate.value = now().toString(DateTimeUtil.DAY_KEY_PATTERN)
    }
}
