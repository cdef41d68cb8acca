package xone.interfaces;

/**
 * Marks an object that checks a user's credentials.
 */
public interface IUserCredentialValidator {
}
