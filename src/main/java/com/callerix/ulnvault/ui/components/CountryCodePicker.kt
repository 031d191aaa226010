/*
 * Holds a fixed table of country calling codes, two lookups that turn an ISO code or a dial string
 * into an entry, and a Compose dropdown for choosing one. Both lookups scan COUNTRY_CODES in order
 * and return the first match, or element 0 when nothing matches, so callers always get a non-null
 * entry. Since US and CA both use dial "1", countryCodeByDial("+1") always yields the US entry.
 * The picker does not store the selection: the caller passes the current entry in and gets the new
 * one through onSelect, while the picker only tracks whether its menu is open. Names show in
 * Chinese or English according to the chinese flag, which defaults from Lang.isEnglish.
 */
package com.callerix.ulnvault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.ui.i18n.Lang
import com.callerix.ulnvault.ui.theme.currentTheme

/**
 * 常用国家/地区区号列表。查找不到时回退到第一项（中国 +86）。
 */
val COUNTRY_CODES: List<CountryCode> = listOf(
    CountryCode("🇨🇳", "CN", "中国大陆", "China", "86"),
    CountryCode("🇭🇰", "HK", "中国香港", "Hong Kong", "852"),
    CountryCode("🇲🇴", "MO", "中国澳门", "Macao", "853"),
    CountryCode("🇹🇼", "TW", "中国台湾", "Taiwan", "886"),
    CountryCode("🇺🇸", "US", "美国", "United States", "1"),
    CountryCode("🇨🇦", "CA", "加拿大", "Canada", "1"),
    CountryCode("🇬🇧", "GB", "英国", "United Kingdom", "44"),
    CountryCode("🇯🇵", "JP", "日本", "Japan", "81"),
    CountryCode("🇰🇷", "KR", "韩国", "South Korea", "82"),
    CountryCode("🇸🇬", "SG", "新加坡", "Singapore", "65"),
    CountryCode("🇲🇾", "MY", "马来西亚", "Malaysia", "60"),
    CountryCode("🇹🇭", "TH", "泰国", "Thailand", "66"),
    CountryCode("🇻🇳", "VN", "越南", "Vietnam", "84"),
    CountryCode("🇮🇩", "ID", "印度尼西亚", "Indonesia", "62"),
    CountryCode("🇵🇭", "PH", "菲律宾", "Philippines", "63"),
    CountryCode("🇮🇳", "IN", "印度", "India", "91"),
    CountryCode("🇦🇺", "AU", "澳大利亚", "Australia", "61"),
    CountryCode("🇳🇿", "NZ", "新西兰", "New Zealand", "64"),
    CountryCode("🇩🇪", "DE", "德国", "Germany", "49"),
    CountryCode("🇫🇷", "FR", "法国", "France", "33"),
    CountryCode("🇮🇹", "IT", "意大利", "Italy", "39"),
    CountryCode("🇪🇸", "ES", "西班牙", "Spain", "34"),
    CountryCode("🇵🇹", "PT", "葡萄牙", "Portugal", "351"),
    CountryCode("🇳🇱", "NL", "荷兰", "Netherlands", "31"),
    CountryCode("🇧🇪", "BE", "比利时", "Belgium", "32"),
    CountryCode("🇨🇭", "CH", "瑞士", "Switzerland", "41"),
    CountryCode("🇦🇹", "AT", "奥地利", "Austria", "43"),
    CountryCode("🇸🇪", "SE", "瑞典", "Sweden", "46"),
    CountryCode("🇳🇴", "NO", "挪威", "Norway", "47"),
    CountryCode("🇩🇰", "DK", "丹麦", "Denmark", "45"),
    CountryCode("🇫🇮", "FI", "芬兰", "Finland", "358"),
    CountryCode("🇵🇱", "PL", "波兰", "Poland", "48"),
    CountryCode("🇨🇿", "CZ", "捷克", "Czechia", "420"),
    CountryCode("🇷🇺", "RU", "俄罗斯", "Russia", "7"),
    CountryCode("🇺🇦", "UA", "乌克兰", "Ukraine", "380"),
    CountryCode("🇹🇷", "TR", "土耳其", "Türkiye", "90"),
    CountryCode("🇦🇪", "AE", "阿联酋", "UAE", "971"),
    CountryCode("🇸🇦", "SA", "沙特阿拉伯", "Saudi Arabia", "966"),
    CountryCode("🇶🇦", "QA", "卡塔尔", "Qatar", "974"),
    CountryCode("🇰🇼", "KW", "科威特", "Kuwait", "965"),
    CountryCode("🇧🇭", "BH", "巴林", "Bahrain", "973"),
    CountryCode("🇴🇲", "OM", "阿曼", "Oman", "968"),
    CountryCode("🇮🇱", "IL", "以色列", "Israel", "972"),
    CountryCode("🇪🇬", "EG", "埃及", "Egypt", "20"),
    CountryCode("🇿🇦", "ZA", "南非", "South Africa", "27"),
    CountryCode("🇳🇬", "NG", "尼日利亚", "Nigeria", "234"),
    CountryCode("🇰🇪", "KE", "肯尼亚", "Kenya", "254"),
    CountryCode("🇧🇷", "BR", "巴西", "Brazil", "55"),
    CountryCode("🇲🇽", "MX", "墨西哥", "Mexico", "52"),
    CountryCode("🇦🇷", "AR", "阿根廷", "Argentina", "54"),
    CountryCode("🇨🇱", "CL", "智利", "Chile", "56"),
    CountryCode("🇵🇪", "PE", "秘鲁", "Peru", "51"),
    CountryCode("🇨🇴", "CO", "哥伦比亚", "Colombia", "57"),
    CountryCode("🇵🇰", "PK", "巴基斯坦", "Pakistan", "92"),
    CountryCode("🇧🇩", "BD", "孟加拉国", "Bangladesh", "880"),
    CountryCode("🇱🇰", "LK", "斯里兰卡", "Sri Lanka", "94"),
    CountryCode("🇳🇵", "NP", "尼泊尔", "Nepal", "977"),
    CountryCode("🇲🇲", "MM", "缅甸", "Myanmar", "95"),
    CountryCode("🇰🇭", "KH", "柬埔寨", "Cambodia", "855"),
    CountryCode("🇱🇦", "LA", "老挝", "Laos", "856"),
    CountryCode("🇲🇳", "MN", "蒙古", "Mongolia", "976"),
)

/** 按 ISO 代码取国家区号。找不到返回第一个（中国）。 */
fun countryCodeByIso(iso: String?): CountryCode =
    COUNTRY_CODES.firstOrNull { it.iso.equals(iso, ignoreCase = true) } ?: COUNTRY_CODES[0]

/** 按拨号码取国家区号。找不到返回第一个（中国）。 */
fun countryCodeByDial(dial: String?): CountryCode =
    COUNTRY_CODES.firstOrNull { it.dial == dial?.trimStart('+') } ?: COUNTRY_CODES[0]

/**
 * 国家/地区区号选择下拉：触发显示国旗 + 区号，点击打开列表；选中项高亮。
 */
@Composable
fun CountryCodePicker(
    selected: CountryCode,
    onSelect: (CountryCode) -> Unit,
    modifier: Modifier = Modifier,
    chinese: Boolean = !Lang.isEnglish,
) {
    // The theme is read once per composition, and every colour below comes from it.
    val t = currentTheme
    // Open state is remembered per picker instance across recompositions. It starts closed,
    // becomes true when the trigger row is tapped, and becomes false on dismissal or after a pick.
    var expanded by remember { mutableStateOf(false) }

    // The Box anchors the DropdownMenu to the trigger so the menu opens at the trigger's position.
    // The caller's modifier applies to this outer box, not to the row.
    Box(modifier = modifier) {
        // The background comes before clickable and padding, so the rounded 48dp fill and the tap
        // target both cover the horizontal padding as well as the text.
        Row(
            modifier = Modifier
                .height(48.dp)
                .background(t.cInputBg, RoundedCornerShape(12.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The trigger shows only the flag and dial code; the country name appears only inside
            // the menu.
            Text(text = selected.flag, fontSize = 18.sp)
            // Dial strings are stored without a plus sign, so it is added here: dial "852" renders
            // as "  +852", with the leading spaces separating it from the flag.
            Text(
                text = "  +${selected.dial}",
                color = t.cText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // This arrow is a static hint and does not change when the menu is open.
            Text(
                text = " ▾",
                color = t.cTextMuted,
                fontSize = 10.sp,
            )
        }

        // Visibility follows expanded. A tap outside or the back gesture triggers
        // onDismissRequest, which closes the menu and leaves the selection unchanged.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(t.cSurface),
        ) {
            // The fixed 264dp width gives every item the same width whatever the length of its
            // name.
            Column(modifier = Modifier.width(264.dp)) {
                // Entries appear in table order, with no sorting or filtering, so the first
                // entries are the ones a user sees without scrolling.
                COUNTRY_CODES.forEach { cc ->
                    val label = if (chinese) cc.nameZh else cc.nameEn
                    // A click reports the entry to the caller first and then closes the menu. The
                    // visible selection changes only if the caller feeds the new entry back in as
                    // selected.
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The flag is repeated per row so entries that share a dial code,
                                // such as US and CA, can still be told apart.
                                Text(text = cc.flag, fontSize = 16.sp)
                                // weight(1f) lets the name fill the remaining width, pushing the
                                // dial codes to a common right edge. The selected row is drawn in
                                // medium weight through cc == selected, so the highlight depends
                                // on how CountryCode defines equality.
                                Text(
                                    text = "  $label",
                                    color = t.cText,
                                    fontSize = 14.sp,
                                    fontWeight = if (cc == selected) FontWeight.Medium else FontWeight.Normal,
                                    modifier = Modifier.weight(1f),
                                )
                                // The dial code is muted and slightly smaller so the name stays
                                // the main label in each row.
                                Text(
                                    text = "+${cc.dial}",
                                    color = t.cTextMuted,
                                    fontSize = 13.sp,
                                )
                            }
                        },
                        onClick = {
                            onSelect(cc)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}
