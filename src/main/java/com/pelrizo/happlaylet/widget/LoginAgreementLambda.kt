package com.pelrizo.happlaylet.widget

/**
 * Callable that starts the login flow for loginView through the shared LoginView.actions.
 */
internal class LoginAgreementLambda(
    private val loginView: LoginView,
) : () -> Unit {
    override fun invoke() = LoginView.LoginActions.startLoginFlowStatic(LoginView.actions, loginView)
}
