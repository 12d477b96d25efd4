/*
 * Acts on a created payment. A renewal paid from the balance shows a toast and reconnects.
 * Otherwise the payment URL is opened, or only a toast is shown when that URL is blank.
 */
package ru.dorvara.app;

/** Отображает результат созданного платежа. */
public final class PaymentResultTask implements Runnable {
  public final MainActivity activity;
  public final boolean fromBalance;
  public final String paymentUrl;

  public PaymentResultTask(MainActivity activity, boolean fromBalance, String paymentUrl) {
    this.activity = activity;
    this.fromBalance = fromBalance;
    this.paymentUrl = paymentUrl;
  }

  @Override
  public void run() {
    if (fromBalance) {
      activity.showToast("Подписка продлена с внутреннего баланса");
      activity.connect();
    } else if (paymentUrl.isBlank()) {
      activity.showToast("Платёж создан");
    } else {
      activity.openUrl(paymentUrl);
    }
  }
}
