/*
 * Builds a market.deleteComment call that sends only the owner id and the comment id.
 */
package sova.x.api.market;

import sova.api.ApiRequest;

public final class DeleteCommentRequest extends ApiRequest {
	public DeleteCommentRequest(int owner_id, int comment_id) {
		super("market.deleteComment");
		param("owner_id", owner_id).param("comment_id", comment_id);
	}
}
