/*
 * Expects createArray to throw NotImplementedError for a factory object that overrides nothing.
 */
package app.model2

import org.junit.Test

class ArrayFactoryTest {
    @Test(expected = NotImplementedError::class)
    fun createArrayThrowsTheStubError() {
        ArrayFactory.ArrayHelper.createArray(object : ArrayFactory<String> {}, 1)
    }
}
