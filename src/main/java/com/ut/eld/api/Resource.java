/*
 * Wraps one synchronous Retrofit call into a single result object and never throws. fromCall runs
 * the call and folds three outcomes into data, a success flag, the HTTP code, a message and the
 * server status when one could be read. The three outcomes are a 2xx with a body, a non-2xx or
 * empty answer, and a transport exception. Callers read the getters afterwards, and inspect
 * renders everything for logs.
 */
package com.ut.eld.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ut.eld.api.body.BaseEldResponse;
import com.ut.eld.view.chat.core.model.ServerStatus;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The outcome of one server call: the answer, or the server's status and message. A 2xx answer whose
 * status says Error counts as a failure too.
 */
public class Resource<T> {
  @Nullable
  private final T data;
  private final boolean successful;
  private final int httpCode;
  @NonNull
  private final String message;
  @Nullable
  private final ServerStatus serverStatus;

  /**
   * Only fromCall builds instances, and every path through it passes a non-null message.
   */
  private Resource(@Nullable T data, boolean successful, int httpCode, @NonNull String message,
      @Nullable ServerStatus serverStatus) {
    this.data = data;
    this.successful = successful;
    this.httpCode = httpCode;
    this.message = message;
    this.serverStatus = serverStatus;
  }

  /** Runs the call on the calling thread. A network failure gives http code -1. */
  @NonNull
  public static <T> Resource<T> fromCall(@NonNull Call<T> call) {
    try {
      // execute blocks the calling thread. On Android's main thread the network access throws,
      // which surfaces here with http code -1.
      Response<T> response = call.execute();
      T body = response.body();
      // A 2xx with a null body, such as a 204, falls through to the failure path; with no error
      // body its message becomes HTTP 204 plus the reason phrase.
      if (response.isSuccessful() && body != null) {
        ServerStatus status = body instanceof BaseEldResponse ? ((BaseEldResponse) body).getStatus() : null;
        // A body that is not a BaseEldResponse, or that carries no status, counts as a success.
        boolean refused = status != null && status.getStatusCode() == ServerStatus.Code.Error;
        // The message falls back to OK when the status or its message is missing.
        return new Resource<>(body, !refused, response.code(),
            status != null && status.getMessage() != null ? status.getMessage() : "OK", status);
      }
      ServerStatus status = null;
      if (response.errorBody() != null) {
        try {
          // string() consumes the error body, so it can be read only once here. A parse failure or
          // an empty body leaves status null.
          BaseEldResponse error = new Gson().fromJson(response.errorBody().string(), BaseEldResponse.class);
          status = error != null ? error.getStatus() : null;
        } catch (Exception ignored) {
          // not a JSON answer: keep the HTTP message
        }
      }
      // For example, a 500 answer with a plain-text body gives HTTP 500 followed by the reason
      // phrase.
      String message = status != null && status.getMessage() != null ? status.getMessage()
          : "HTTP " + response.code() + " " + response.message();
      return new Resource<>(null, false, response.code(), message, status);
    } catch (Exception e) {
      // String.valueOf turns a null exception message into the text null, so message is never
      // null.
      return new Resource<>(null, false, -1, String.valueOf(e.getMessage()), null);
    }
  }

  @Nullable
  public T getData() {
    return data;
  }

  public boolean isSuccessfull() {
    return successful;
  }

  @NonNull
  public String getMessage() {
    return message;
  }

  @Nullable
  public ServerStatus getServerStatus() {
    return serverStatus;
  }

  @NonNull
  public String inspect() {
    return "Resource{success=" + successful + ", http=" + httpCode + ", message=" + message
        + ", status=" + serverStatus + ", data=" + data + "}";
  }
}
