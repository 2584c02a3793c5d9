package app.play.model;

/**
 * The login request under the name LoginActivity and MainActivity use; it adds nothing.
 */
public class LoginInfo extends LoginRequest {
}
