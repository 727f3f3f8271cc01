// Stand-in for the tams common result (not served by any registry): success flag and message; a
// successful SQS send carries the message id as its message.
package net.wicp.tams.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Result {
    private final boolean suc;
    private final String message;

    public static Result getSuc(String message) {
        return new Result(true, message);
    }

    public static Result getError(String message) {
        return new Result(false, message);
    }
}
