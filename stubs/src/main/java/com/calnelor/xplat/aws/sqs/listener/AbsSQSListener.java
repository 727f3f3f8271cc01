// Stand-in for the xplat AWS SDK's listener base (not served by any registry): the SDK hands each
// received message to cusListener, and true acknowledges (deletes) it.
package com.calnelor.xplat.aws.sqs.listener;

import com.calnelor.xplat.aws.SqsData;

public abstract class AbsSQSListener {

    public abstract Boolean cusListener(SqsData sqsData);
}
