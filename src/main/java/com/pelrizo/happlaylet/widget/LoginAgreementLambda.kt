package com.pelrizo.happlaylet.widget

/**
 * Callable that starts the login flow for loginView.
 */
internal class LoginAgreementLambda(
    private val loginView: LoginView,
) : () -> Unit {
    override fun invoke() = LoginView.startLoginFlow(loginView)
}
