/*
 * Unchecked exception collecting model validation errors, added through chained calls, so they can
 * be reported together.
 */
package com.lorribex.fluid.model.validation;

import java.util.ArrayList;
import java.util.Collection;

public class ModelValidationException extends RuntimeException {
    private ArrayList<ModelValidationError> errors = new ArrayList<>();

    public ModelValidationException addError(ModelValidationError e) {
        errors.add(e);
        return this;
    }

    public ModelValidationException addErrors(Collection<ModelValidationError> errors) {
        this.errors.addAll(errors);
        return this;
    }

    public ModelValidationError[] getErrors() {
        // Copies into a fresh array, so callers can't alter the stored list.
        return errors.toArray(new ModelValidationError[errors.size()]);
    }

    @Override
    public String toString() {
        // With no errors the result is empty; otherwise each error ends with a newline.
        StringBuilder builder = new StringBuilder();
        for (ModelValidationError e : errors) {
            builder.append(e.toString());
            builder.append("\n");
        }
        return builder.toString();
    }
}
