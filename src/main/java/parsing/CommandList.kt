package parsing

import org.json.JSONObject

/**
 * The commands in a pushed or published message: its "commands" array when it has one, else the
 * message itself as one command.
 */
fun JSONObject.toCommandList(): List<JSONObject> {
    val array = optJSONArray("commands") ?: return listOf(this)
    return List(array.length()) { array.optJSONObject(it) }.filterNotNull()
}
