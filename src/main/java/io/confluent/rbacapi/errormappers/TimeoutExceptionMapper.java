/*
 * A java.util.concurrent timeout, such as a store write that was waited on, becomes a 504.
 */
package io.confluent.rbacapi.errormappers;

import java.util.concurrent.TimeoutException;

public class TimeoutExceptionMapper extends MdsExceptionMapper<TimeoutException> {

  public TimeoutExceptionMapper() {
    super(504);
  }
}
