/*
 * Builds a Poll model from a poll JSON object. parsePoll reads the scalar fields, passes answers
 * to parseAnswers and gradient backgrounds to parseGradientBackground, and takes the background
 * from a "photo" object first, falling back to "background". Required fields use get*, so any
 * missing one throws JSONException, which is converted to VKApiIllegalResponseException. An
 * unknown background type throws that exception directly. Colors arrive as hex strings without
 * '#', and the prefix is added before Color.parseColor.
 */
package com.vk.im.engine.internal.parsers

import android.graphics.Color
import com.vk.core.extensions.toIntArray
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.polls.Poll
import com.vk.im.engine.models.polls.PollAnswer
import com.vk.im.engine.models.polls.PollBgGradient
import com.vk.im.engine.models.polls.PollBgTile
import com.vk.im.engine.models.polls.PollGradientPoint
import com.vk.im.engine.models.polls.PollPhoto
import com.vk.im.engine.utils.collection.IntArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PollParser {

    fun parsePoll(o: JSONObject): Poll {
        try {
            val id = o.getInt("id")
            val owner_id = o.getInt("owner_id")
            // Both timestamps are converted from seconds to milliseconds, e.g. 1600000000 becomes
            // 1600000000000.
            val created = o.getLong("created") * 1000L
            val end_date = o.getLong("end_date") * 1000L
            val closed = o.getBoolean("closed")
            val question = o.getString("question")
            val answers = parseAnswers(o.getJSONArray("answers"))

            val poll_photo = o.optJSONObject("photo")?.let { oo ->
                val colorString = oo.getString("color")
                val photoId = oo.getInt("id")
                // Color.parseColor throws IllegalArgumentException for a string it cannot read,
                // and that exception is not a JSONException, so it propagates past the handler
                // below.
                val color = Color.parseColor("#$colorString")
                val photo_images = ImageParser.parseImages(oo.getJSONArray("images"))
                PollPhoto(id = photoId, color = color, images = photo_images)
            }
            // A photo takes precedence: "background" is read only when "photo" is absent or not an
            // object, and if neither is present the poll gets a null background.
            val bgType = poll_photo ?: o.optJSONObject("background")?.let {
                val bgType = it.getString("type")
                // Any type other than gradient or tile aborts parsing of the whole poll.
                when (bgType) {
                    "gradient" -> parseGradientBackground(it)
                    "tile" -> PollBgTile(it.getInt("id"), images = ImageParser.parseImages(it.getJSONArray("images")))
                    else -> throw VKApiIllegalResponseException("Illegal poll's bg type = $bgType")
                }
            }

            val anonymous = o.getBoolean("anonymous")
            val multiple = o.getBoolean("multiple")
            val votes = o.getInt("votes")
            // The selected answer ids are converted to an IntArrayList; the key is required, so a
            // missing array fails the parse.
            val answer_ids = IntArrayList.fromArray(o.getJSONArray("answer_ids").toIntArray())
            val can_edit = o.getBoolean("can_edit")
            val can_vote = o.getBoolean("can_vote")
            val is_board = o.getBoolean("is_board")
            return Poll(
                    id = id,
                    ownerId = owner_id,
                    createDate = created,
                    endDate = end_date,
                    isClosed = closed,
                    question = question,
                    answers = answers,
                    background = bgType,
                    isAnonymous = anonymous,
                    isMultiple = multiple,
                    votes = votes,
                    selectedAnswers = answer_ids,
                    canEdit = can_edit,
                    canVote = can_vote,
                    isBoard = is_board)
        } catch (ex: JSONException) {
            throw VKApiIllegalResponseException(ex)
        }
    }

    /**
     * Answers keep the server's order, and rate is read as a double and passed through unchanged.
     */
    private fun parseAnswers(a: JSONArray): List<PollAnswer> {
        val answers = ArrayList<PollAnswer>(a.length())
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            val id = o.getInt("id")
            val text = o.getString("text")
            val votes = o.getInt("votes")
            val rate = o.getDouble("rate")
            answers.add(PollAnswer(id = id, text = text, votes = votes, rate = rate))
        }
        return answers
    }

    /**
     * Each point pairs a position with a color, points keep their array order, and the angle is
     * stored as the integer sent.
     */
    private fun parseGradientBackground(it: JSONObject): PollBgGradient {
        val id = it.getInt("id")
        val angle = it.getInt("angle")
        val a = it.getJSONArray("points")
        val points = ArrayList<PollGradientPoint>(a.length())
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            val color = o.getString("color")
            val position = o.getDouble("position")
            points.add(PollGradientPoint(position = position, color = Color.parseColor("#$color")))
        }
        return PollBgGradient(id = id, angle = angle, points = points)
    }
}
