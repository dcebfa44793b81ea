/*
 * Maps three unchecked-exception cases to codes 1, 2 and 3, which getCode returns.
 */
package app.activation;

public enum UncheckedExceptionCode {

    UNCHECKED_EXCEPTION_ON_UPDATE_BEGIN(1),

    UNCHECKED_EXCEPTION_ON_OPEN_INFO_URL_END(2),

    UNCHECKED_EXCEPTION_ON_UPDATE_INFORMATION_AVAILABLE(3);

    int value;

    private UncheckedExceptionCode(int number) {
        this.value = number;
    }

    public int getCode() {
        return value;
    }
}
